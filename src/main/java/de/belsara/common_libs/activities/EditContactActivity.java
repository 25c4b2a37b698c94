/*
 * Edits an order contact's names, phone and e-mail, or creates a new contact when no contact id is
 * passed. The contact is read on the disk thread and shown on the main thread. save rebuilds the
 * communication list, posts the contact to the backend on the network pool and stores it locally.
 * A new contact that the backend returned is also linked to the order's assignment with the chosen
 * contact type, and that assignment is persisted. A failed create keeps the screen open for
 * another try; a failed edit is kept locally and the screen closes.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Communication;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.enums.CommunicationType;

/** Edits a contact of an order (names, phone, e-mail), or creates one of the given type. */
public class EditContactActivity extends AppCompatActivity {
    private static final String TAG = "EditContactActivity";
    private static final String EXTRA_CONTACT_ID = "contact_id";
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_CONTACT_TYPE = "contact_type";

    private CargoApplication app;
    private Contact contact;
    private Long orderId;
    private ContactReference.ContactType contactType;
    private EditText foreName;
    private EditText lastName;
    private EditText phone;
    private EditText email;

    /** contactId null creates a new contact of the type. May be called off the main thread. */
    public static void showContact(Activity activity, Long contactId, Long orderId, ContactReference.ContactType type) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, EditContactActivity.class);
        if (contactId != null) {
            intent.putExtra(EXTRA_CONTACT_ID, contactId);
        }
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        // A null type falls back to DRIVER, so onCreate's valueOf receives a valid enum name.
        intent.putExtra(EXTRA_CONTACT_TYPE, type != null ? type.name() : ContactReference.ContactType.DRIVER.name());
        // runOnUiThread starts the activity at once when called on the main thread, and otherwise
        // posts it there.
        activity.runOnUiThread(() -> activity.startActivity(intent));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_contact);
        app = (CargoApplication) getApplication();
        Intent intent = getIntent();
        // hasExtra keeps the id null when it is absent; a null id marks a new contact.
        Long contactId = intent.hasExtra(EXTRA_CONTACT_ID) ? intent.getLongExtra(EXTRA_CONTACT_ID, 0) : null;
        // A missing order id becomes 0.
        orderId = intent.getLongExtra(EXTRA_ORDER_ID, 0);
        contactType = ContactReference.ContactType.valueOf(intent.getStringExtra(EXTRA_CONTACT_TYPE));
        setTitle(contactId == null ? R.string.title_new_contact : R.string.title_edit_contact);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        foreName = findViewById(R.id.contact_fore_name);
        lastName = findViewById(R.id.contact_last_name);
        phone = findViewById(R.id.contact_phone);
        email = findViewById(R.id.contact_email);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        if (contactId != null) {
            // Until show runs, contact stays null, so a save tapped in that window creates a new
            // contact.
            app.getAppExecutors().diskIO().execute(() -> {
                Contact found = app.getDatabase().contactModel().find(contactId);
                app.getAppExecutors().mainThread().execute(() -> show(found));
            });
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void show(Contact c) {
        contact = c;
        // If the id is not in the database, the fields stay empty and contact stays null, so save
        // creates a new contact.
        if (c == null) {
            return;
        }
        foreName.setText(c.getForeName());
        lastName.setText(c.getLastName());
        phone.setText(c.getPhoneNumber());
        email.setText(getEmail(c));
    }

    private static String getEmail(Contact c) {
        if (c.getCommunication() != null) {
            for (Communication com : c.getCommunication()) {
                // Only the first e-mail entry is shown; save drops all e-mail entries and adds
                // back at most one.
                if (CommunicationType.EMAIL.toString().equals(com.getType())) {
                    return com.getInfo();
                }
            }
        }
        return null;
    }

    private void save() {
        // A contact without an id also counts as new.
        boolean isNew = contact == null || contact.getId() == null;
        Contact c = isNew ? new Contact() : contact;
        c.setForeName(foreName.getText().toString().trim());
        c.setLastName(lastName.getText().toString().trim());
        c.setPhoneNumber(phone.getText().toString().trim());
        String mail = email.getText().toString().trim();
        // Rebuild rules: phone entries get the new number, every e-mail entry is dropped, all
        // other entries are kept, and one e-mail entry is appended when the field is not empty.
        // Example: [phone old, e-mail A, other X] with phone N and mail B gives [phone N, other X,
        // e-mail B].
        List<Communication> communication = new ArrayList<>();
        if (c.getCommunication() != null) {
            for (Communication com : c.getCommunication()) {
                if (CommunicationType.PHONE.toString().equals(com.getType())) {
                    com.setInfo(c.getPhoneNumber());
                }
                if (!CommunicationType.EMAIL.toString().equals(com.getType())) {
                    communication.add(com);
                }
            }
        }
        // An empty field leaves the contact with no e-mail entry.
        if (!mail.isEmpty()) {
            Communication com = new Communication();
            com.setType(CommunicationType.EMAIL.toString());
            com.setInfo(mail);
            communication.add(com);
        }
        c.setCommunication(communication);
        // Disabled so that a second tap cannot post again while the request runs.
        findViewById(R.id.btn_save).setEnabled(false);
        app.getAppExecutors().networkIO().execute(() -> {
            AppDatabase db = app.getDatabase();
            String error = null;
            try {
                Contact saved = app.getBackend().post("Contact", c, Contact.class);
                // Stores the backend's copy when it returned one, and the local contact otherwise.
                db.contactModel().insertOrReplace(saved != null ? saved : c);
                // Only a new contact with a returned copy is linked, because the link uses the id
                // of the saved copy.
                if (isNew && saved != null) {
                    addReference(db, saved.getId());
                }
            } catch (Backend.BackendException e) {
                Log.e(TAG, "saving contact failed", e);
                if (isNew) {
                    error = "Kontakt konnte nicht angelegt werden: " + e.getStatusMessage();
                } else {
                    // keep the change locally, the backend gets it with the next edit
                    db.contactModel().insertOrReplace(c);
                    error = "Lokal gespeichert, Übertragung fehlgeschlagen: " + e.getStatusMessage();
                }
            }
            String message = error;
            app.getAppExecutors().mainThread().execute(() -> {
                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                // The screen closes after success and after a failed edit; a failed create
                // re-enables save and keeps the screen open.
                if (message == null || !isNew) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    findViewById(R.id.btn_save).setEnabled(true);
                }
            });
        });
    }

    /** Blocking: links the new contact to the order's assignment and persists the assignment. */
    private void addReference(AppDatabase db, Long contactId) {
        // Follows the order to its assignment. If either is missing, the error is logged and the
        // contact stays unlinked.
        Order order = db.orderModel().find(orderId);
        Assignment assignment = order == null ? null : db.assignmentModel().find(order.getAssignmentId());
        if (assignment == null) {
            Log.e(TAG, "no assignment for order " + orderId);
            return;
        }
        ContactReference reference = new ContactReference();
        reference.type = contactType;
        reference.contactId = contactId;
        // The reference is appended, so the assignment keeps its existing contact references.
        assignment.getContactReferences().add(reference);
        db.assignmentModel().insertOrReplace(assignment);
        // Persisted under the order id that onCreate read from the intent.
        app.getDataStore().persistModel(orderId, assignment, Assignment.class, assignment.getId());
    }
}
