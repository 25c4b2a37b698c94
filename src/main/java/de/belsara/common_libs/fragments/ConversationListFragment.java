/*
 * Shows every stored conversation as a row with a title, the time plus the last message, and an
 * unread badge. Two database LiveData sources feed one MediatorLiveData. A conversation change
 * passes its list straight through. An unread-message change first recounts unreadCounts per
 * conversation id and then re-emits the current conversation list, so rows are rebound with the
 * new badges. The binder reads unreadCounts at bind time, so the counts must be rebuilt before the
 * list reaches the adapter.
 */
package de.belsara.common_libs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.activities.ConversationActivity;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.Message;
import de.belsara.common_libs.util.Formatters;

/** The conversations in the database with their unread message counts; a tap opens the conversation. */
public class ConversationListFragment extends Fragment {

    /**
     * Unread messages per conversation id, rebuilt from scratch on each unread update; a missing
     * id means no badge.
     */
    private final Map<Long, Integer> unreadCounts = new HashMap<>();

    public static ConversationListFragment newInstance() {
        return new ConversationListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        TwoLineListAdapter<Conversation> adapter = new TwoLineListAdapter<>((c, title, subtitle, badge) -> {
            title.setText(c.getTitle() != null ? c.getTitle() : "Konversation " + c.getId());
            String last = c.getLastMessage() != null ? c.getLastMessage() : "";
            // Without a timestamp only the last message is shown; otherwise the formatted time,
            // two spaces, then the message.
            subtitle.setText(c.getTimestamp() == null ? last : Formatters.format(c.getTimestamp()) + "  " + last);
            Integer unread = unreadCounts.get(c.getId());
            // The adapter hides the badge before each bind, so only a count above zero needs
            // handling here.
            if (unread != null && unread > 0) {
                badge.setText(getString(R.string.unread_messages, unread));
                badge.setVisibility(View.VISIBLE);
            }
        }, c -> ConversationActivity.showConversation(requireActivity(), c.getId()));
        adapter.attach(view);

        AppDatabase db = ((CargoApplication) requireContext().getApplicationContext()).getDatabase();
        LiveData<List<Conversation>> conversations = db.conversationModel().loadAllAsync();
        LiveData<List<Message>> unread = db.messageModel().getUnreadAsync();
        MediatorLiveData<List<Conversation>> combined = new MediatorLiveData<>();
        combined.addSource(conversations, combined::setValue);
        // Counting example: unread messages in conversations 4, 4 and 7 give {4=2, 7=1}.
        combined.addSource(unread, messages -> {
            unreadCounts.clear();
            for (Message m : messages) {
                Integer n = unreadCounts.get(m.getConversationId());
                unreadCounts.put(m.getConversationId(), n == null ? 1 : n + 1);
            }
            // Before the conversation list has loaded there is nothing to re-emit; the counts are
            // used once it arrives through the other source.
            if (conversations.getValue() != null) {
                combined.setValue(conversations.getValue());
            }
        });
        // Observed with the view lifecycle, so updates stop once the view is destroyed.
        combined.observe(getViewLifecycleOwner(), adapter::setItems);
        return view;
    }
}
