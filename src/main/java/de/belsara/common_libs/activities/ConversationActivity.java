/*
 * Shows one conversation's messages and lets the operator send new ones. The list and title come
 * from database LiveData bound to this activity, so whatever refresh or send writes to the
 * database appears without touching the adapter. refresh runs once on the network pool at
 * creation. It fetches the conversation's messages, posts each unread one back as read, stores
 * them, and then marks the conversation's messages read locally. send builds a message carrying
 * the operator's name, posts it, stores the result and updates the conversation's last message and
 * time.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Date;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.fragments.TwoLineListAdapter;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.Message;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.util.Formatters;

/**
 * The messages of a conversation (database, refreshed from GET Message?conversationId=..) and a
 * field to send a new one (POST Message). Opening the conversation marks its messages read, locally
 * and on the backend.
 */
public class ConversationActivity extends AppCompatActivity {
    private static final String TAG = "ConversationActivity";
    private static final String EXTRA_CONVERSATION_ID = "conversation_id";

    /**
     * The id travels as a long extra; onCreate reads it back with -1 when the extra is absent.
     */
    public static void showConversation(Activity activity, Long conversationId) {
        Intent intent = new Intent(activity, ConversationActivity.class);
        intent.putExtra(EXTRA_CONVERSATION_ID, conversationId);
        activity.startActivity(intent);
    }

    private CargoApplication app;
    private Long conversationId;
    private EditText input;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_conversation);
        setTitle(R.string.title_conversation);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        app = (CargoApplication) getApplicationContext();
        conversationId = getIntent().getLongExtra(EXTRA_CONVERSATION_ID, -1);
        input = findViewById(R.id.message_input);
        findViewById(R.id.message_send).setOnClickListener(v -> send());

        // Each row shows the text as title. The subtitle is the sender name, " · " and the
        // formatted time; the name part is left out when there is no sender name.
        TwoLineListAdapter<Message> adapter = new TwoLineListAdapter<>((m, title, subtitle, badge) -> {
            title.setText(m.getText());
            subtitle.setText((m.getSenderName() == null ? "" : m.getSenderName() + " · ") + Formatters.format(m.getTimestamp()));
        }, null);
        adapter.attach(findViewById(android.R.id.content));
        AppDatabase db = app.getDatabase();
        // Observed with this activity as owner, so the updates stop when the screen is destroyed.
        db.messageModel().findForConversationAsync(conversationId).observe(this, adapter::setItems);
        db.conversationModel().findAsync(conversationId).observe(this, c -> {
            if (c != null && c.getTitle() != null) {
                setTitle(c.getTitle());
            }
        });
        // refresh blocks on network and database calls, so it runs on the network pool rather than
        // the main thread.
        app.getAppExecutors().networkIO().execute(this::refresh);
    }

    /** Loads the messages from the backend, marks unread ones read there and stores them (blocking). */
    private void refresh() {
        try {
            List<Message> messages = app.getBackend().getList("Message?conversationId=" + conversationId, Message.class);
            for (Message m : messages) {
                // Each unread message is flagged read and posted back one at a time before the
                // list is stored, so the stored copies are already read.
                if (!m.isRead()) {
                    m.setRead(true);
                    app.getBackend().post("Message", m, null);
                }
            }
            app.getDatabase().messageModel().insertAll(messages);
        } catch (Backend.BackendException e) {
            Log.e(TAG, "refresh", e);
        }
        // This runs after the try, so the local messages are marked read even when the backend
        // could not be reached.
        app.getDatabase().messageModel().markReadForConversation(conversationId);
    }

    private void send() {
        // Input that is empty or only whitespace is ignored.
        String text = input.getText().toString().trim();
        if (text.isEmpty()) {
            return;
        }
        // Stays disabled until the post finishes, on both the success and the failure path, so one
        // tap sends at most one message.
        findViewById(R.id.message_send).setEnabled(false);
        app.getAppExecutors().networkIO().execute(() -> {
            AppDatabase db = app.getDatabase();
            // A blocking database read is allowed here because this runs on the network pool.
            OperatorUser operator = db.operatorUserModel().find(app.getOperatorId());
            Message message = new Message();
            message.setConversationId(conversationId);
            message.setText(text);
            message.setTimestamp(new Date());
            // The user's own message is stored as already read.
            message.setRead(true);
            if (operator != null && operator.getUser() != null) {
                message.setSenderName(operator.getUser().getName());
            }
            try {
                Message saved = app.getBackend().post("Message", message, Message.class);
                // Stores the backend's copy when the post returned one, and the local message
                // otherwise.
                db.messageModel().insertOrReplace(saved != null ? saved : message);
                Conversation conversation = db.conversationModel().find(conversationId);
                if (conversation != null) {
                    // Keeps the conversation's preview text and time in step with the message just
                    // sent.
                    conversation.setLastMessage(text);
                    conversation.setTimestamp(message.getTimestamp());
                    db.conversationModel().insertOrReplace(conversation);
                }
                app.getAppExecutors().mainThread().execute(() -> {
                    // The input is cleared only after success, so after a failure the text stays
                    // for another try.
                    input.setText("");
                    findViewById(R.id.message_send).setEnabled(true);
                });
            } catch (Backend.BackendException e) {
                Log.e(TAG, "send", e);
                app.getAppExecutors().mainThread().execute(() -> {
                    findViewById(R.id.message_send).setEnabled(true);
                    Toast.makeText(this, e.getStatusMessage(), Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
