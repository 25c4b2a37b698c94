/*
 * Shows a single e-mail input and, on send, turns its text into a recipient list that a background
 * task posts to the backend for the given form entry. The work happens in the static send(), which
 * holds only the application, so it carries on after the dialog has closed and reports every
 * outcome with a toast on the main thread.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.util.UI;

/** Asks for e-mail recipients (comma separated) and lets the backend mail the form entry. */
public class RecipientListEditDialog extends DialogFragment {
    private static final String TAG = "RecipientListEditDialog";
    private static final String ARG_ENTRY = "entry_id";
    private static final String ARG_FORM = "form_id";

    public static RecipientListEditDialog buildRecipientListEditor(Long entryId, Long formId) {
        RecipientListEditDialog f = new RecipientListEditDialog();
        Bundle args = new Bundle();
        // putLong unboxes entryId, so it must not be null; a null formId is simply left out.
        args.putLong(ARG_ENTRY, entryId);
        if (formId != null) {
            args.putLong(ARG_FORM, formId);
        }
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        long entryId = requireArguments().getLong(ARG_ENTRY);
        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        TextInputLayout layout = new TextInputLayout(requireContext());
        int padding = UI.dpToPx(20);
        layout.setPadding(padding, padding / 2, padding, 0);
        layout.setHint(getString(R.string.hint_recipients));
        TextInputEditText input = new TextInputEditText(layout.getContext());
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        layout.addView(input);
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_send_form_email)
                .setView(layout)
                .setPositiveButton(R.string.dm_action_send, (dialog, which) -> {
                    List<String> recipients = new ArrayList<>();
                    String text = input.getText() == null ? "" : input.getText().toString();
                    for (String r : text.split("[,;\\s]+")) {
                        if (!r.isEmpty()) {
                            recipients.add(r);
                        }
                    }
                    send(app, entryId, recipients);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static void send(CargoApplication app, long entryId, List<String> recipients) {
        // Nothing is sent for an empty list; the toast asks for recipients.
        if (recipients.isEmpty()) {
            Toast.makeText(app, "Keine Empfänger angegeben!", Toast.LENGTH_LONG).show();
            return;
        }
        // A non-positive id is treated as an entry that has not been uploaded yet, so no request
        // is made.
        if (entryId <= 0) {
            Toast.makeText(app, "Das Formular ist noch nicht übertragen!", Toast.LENGTH_LONG).show();
            return;
        }
        app.getAppExecutors().networkIO().execute(() -> {
            String message;
            try {
                // The body is a map with one key, recipients, holding the address list.
                app.getBackend().post("FreeFormEntry/" + entryId + "/email",
                        Collections.singletonMap("recipients", recipients), null);
                message = "E-Mail wird versendet";
            } catch (Backend.BackendException e) {
                Log.e(TAG, "email request failed", e);
                // A backend error is logged and its status message shown; no retry is made.
                message = "Fehler beim Versenden: " + e.getStatusMessage();
            }
            String m = message;
            app.getAppExecutors().mainThread().execute(() -> Toast.makeText(app, m, Toast.LENGTH_LONG).show());
        });
    }
}
