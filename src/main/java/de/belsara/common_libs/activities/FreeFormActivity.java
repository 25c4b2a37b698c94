/*
 * Shows one stored form entry as editable inputs and writes the edited values back, both locally
 * and to the backend. Callers start it through editForm or editTourForm. onCreate loads the
 * template and the entry on the disk executor, and show builds one input per field into inputs. A
 * photo goes from the button click through the permission check to startCamera and onPhotoTaken,
 * which leaves the photo's file name in the button's tag. save reads each input back through
 * valueOf and checks required fields; on the network executor it stores the entry, posts a copy,
 * records photo attachments and finishes with RESULT_OK.
 */
package de.belsara.common_libs.activities;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.FreeFormField;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;
import de.belsara.common_libs.util.FormAttachmentService;
import de.belsara.common_libs.util.Image;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.UI;

/**
 * Fills in a form entry: one input per field of the form template. Saving stores the content,
 * sends the entry to the backend and marks it PERSISTED once the backend took it (else it stays EDIT).
 * A PHOTO field takes a picture with the camera app into the entry's attachment folder; saving records
 * it as an attachment not yet uploaded (listed in "Dateien" → Formulare).
 */
public class FreeFormActivity extends AppCompatActivity {
    private static final String TAG = "FreeFormActivity";
    /**
     * Request code used by both starters, so the calling activity can recognise this screen's
     * result in onActivityResult.
     */
    public static final int FORM_EDIT_REQUEST = 22;
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_TOUR_ID = "tour_id";
    private static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    private static final String EXTRA_FORM_ID = "form_id";
    private static final String EXTRA_ENTRY_ID = "entry_id";

    private CargoApplication app;
    private FreeForm form;
    private FreeFormEntry entry;
    /**
     * Insertion order follows the template, so save checks fields in display order and stops at
     * the first missing required one.
     */
    private final Map<FreeFormField, View> inputs = new LinkedHashMap<>();
    /**
     * photoField is set by a photo button click and photoFile by startCamera; both must survive
     * the asynchronous permission and camera round trips, and photoFile is cleared again in
     * onPhotoTaken.
     */
    private FreeFormField photoField;
    private File photoFile;
    /**
     * Both launchers are registered as field initializers, i.e. before the activity is started, as
     * registerForActivityResult requires.
     */
    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPhotoTaken);
    private final ActivityResultLauncher<String> cameraPermission =
            registerForActivityResult(new ActivityResultContracts.RequestPermission(), granted -> {
                // On a grant this continues with the photoField remembered by the click that asked
                // for the permission.
                if (granted) {
                    startCamera();
                } else {
                    Toast.makeText(this, "Ohne Kamera-Berechtigung keine Fotos!", Toast.LENGTH_LONG).show();
                }
            });

    public static void editForm(Activity activity, Long orderId, Long formId, Long entryId) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, FreeFormActivity.class)
                .putExtra(EXTRA_ORDER_ID, orderId).putExtra(EXTRA_FORM_ID, formId).putExtra(EXTRA_ENTRY_ID, entryId);
        // Posting through runOnUiThread lets the method be called from background threads, for
        // example from executor callbacks.
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, FORM_EDIT_REQUEST));
    }

    public static void editTourForm(Activity activity, Long tourId, Long assignmentId, Long formId, Long entryId) {
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, FreeFormActivity.class)
                .putExtra(EXTRA_TOUR_ID, tourId).putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
                .putExtra(EXTRA_FORM_ID, formId).putExtra(EXTRA_ENTRY_ID, entryId);
        activity.runOnUiThread(() -> activity.startActivityForResult(intent, FORM_EDIT_REQUEST));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_free_form);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        app = (CargoApplication) getApplication();
        // An absent extra is read as 0.
        long formId = getIntent().getLongExtra(EXTRA_FORM_ID, 0);
        long entryId = getIntent().getLongExtra(EXTRA_ENTRY_ID, 0);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        // Database reads run off the main thread; show is posted back to the main thread because
        // it builds views.
        app.getAppExecutors().diskIO().execute(() -> {
            FreeForm f = app.getDatabase().freeFormModel().find(formId);
            FreeFormEntry e = app.getDatabase().freeFormEntryModel().find(entryId);
            app.getAppExecutors().mainThread().execute(() -> show(f, e));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void show(FreeForm f, FreeFormEntry e) {
        if (f == null || e == null) {
            Toast.makeText(this, "Formular nicht gefunden!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        form = f;
        entry = e;
        setTitle(f.formName);
        // Missing content counts as empty, so every field starts blank.
        Map<String, Object> content = e.getContent() != null ? e.getContent() : new HashMap<>();
        LinearLayout container = findViewById(R.id.form_fields);
        if (f.getFields() == null) {
            return;
        }
        for (FreeFormField field : f.getFields()) {
            Object value = content.get(field.getName());
            String label = field.getLabel() != null ? field.getLabel() : field.getName();
            // A field without a type falls to the default branch as a plain text field.
            String type = field.getType() != null ? field.getType() : "TEXT";
            View input;
            switch (type) {
                case "BOOLEAN":
                    CheckBox checkBox = new CheckBox(this);
                    checkBox.setText(label);
                    // Accepts a Boolean true as well as any value whose string form is "true",
                    // such as the string "true".
                    checkBox.setChecked(Boolean.TRUE.equals(value) || "true".equals(String.valueOf(value)));
                    input = checkBox;
                    container.addView(checkBox);
                    break;
                case "SELECT":
                    List<String> options = new ArrayList<>();
                    // The empty first option stands for "nothing chosen"; valueOf turns it back
                    // into null.
                    options.add("");
                    if (field.getOptions() != null) {
                        options.addAll(field.getOptions());
                    }
                    container.addView(label(label));
                    Spinner spinner = new Spinner(this);
                    spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, options));
                    // indexOf gives -1 for a stored value that is not among the options, and max
                    // clamps that to 0, which selects the empty option.
                    spinner.setSelection(Math.max(0, options.indexOf(value == null ? "" : String.valueOf(value))));
                    input = spinner;
                    container.addView(spinner);
                    break;
                case "SIGNATURE":
                    container.addView(label(label));
                    // The pad always starts empty, even when a signature is stored; valueOf keeps
                    // the old value unless something new is drawn.
                    SignaturePad pad = new SignaturePad(this, null);
                    pad.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, UI.dpToPx(150)));
                    input = pad;
                    container.addView(pad);
                    break;
                case "PHOTO":
                    Button photo = new Button(this);
                    // The stored value only extends the label. The tag stays null until a new
                    // photo is taken, so save keeps the old value.
                    photo.setText(value == null ? label : label + ": " + value);
                    photo.setOnClickListener(v -> {
                        photoField = field;
                        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                            startCamera();
                        } else {
                            cameraPermission.launch(Manifest.permission.CAMERA);
                        }
                    });
                    input = photo;
                    container.addView(photo);
                    break;
                default:
                    TextInputLayout layout = new TextInputLayout(this);
                    layout.setHint(label);
                    TextInputEditText editText = new TextInputEditText(layout.getContext());
                    if ("NUMBER".equals(type)) {
                        editText.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    } else if ("DATE".equals(type)) {
                        editText.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                    }
                    if (value != null) {
                        editText.setText(String.valueOf(value));
                    }
                    layout.addView(editText);
                    input = editText;
                    container.addView(layout);
            }
            inputs.put(field, input);
        }
    }

    private TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        label.setPadding(0, UI.dpToPx(8), 0, 0);
        return label;
    }

    /** Opens the camera app for photoField; the picture goes into the entry's attachment folder. */
    private void startCamera() {
        // The local id is preferred over the server id as the folder key, so a photo of an entry
        // that is not yet sent still finds its folder.
        String key = entry.getLocalId() != null ? entry.getLocalId() : String.valueOf(entry.getId());
        // The field name plus the current milliseconds gives each shot its own file, so a second
        // photo of the same field does not overwrite the first.
        photoFile = FormAttachmentService.getFreeFormEntryAttachmentFile(this, entry.getOrderId(), entry.getFormId(), key,
                photoField.getName() + "_" + System.currentTimeMillis(), "JPG");
        try {
            takePicture.launch(FileProvider.getUriForFile(this, IntentInvoker.FILE_PROVIDER_AUTHORITY, photoFile));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, "Keine Kamera-App gefunden!", Toast.LENGTH_LONG).show();
        }
    }

    /** A taken picture becomes the photo field's value (its file name, kept in the button's tag). */
    private void onPhotoTaken(Boolean success) {
        // Guards against a result with no pending file, for example after the activity was
        // recreated, since photoFile is not kept across that.
        if (photoFile == null) {
            return;
        }
        // The length check treats an empty file as a failed shot. Such a file is deleted, or
        // marked for deletion at exit if delete fails.
        if (Boolean.TRUE.equals(success) && photoFile.length() > 0) {
            View button = inputs.get(photoField);
            button.setTag(photoFile.getName());
            ((Button) button).setText((photoField.getLabel() != null ? photoField.getLabel() : photoField.getName()) + ": " + photoFile.getName());
        } else if (!photoFile.delete()) {
            photoFile.deleteOnExit();
        }
        photoFile = null;
    }

    /** The field's value from its input; null when empty. */
    private Object valueOf(FreeFormField field, View input, Object old) {
        // CheckBox is a Button subclass, so this test must come before the Button branch, or a
        // checkbox would be read from its tag.
        if (input instanceof CheckBox) {
            // A checkbox always yields a Boolean and never null, so a required BOOLEAN field never
            // blocks saving.
            return ((CheckBox) input).isChecked();
        } else if (input instanceof Spinner) {
            Object selected = ((Spinner) input).getSelectedItem();
            return selected == null || "".equals(selected) ? null : selected;
        } else if (input instanceof SignaturePad) {
            SignaturePad pad = (SignaturePad) input;
            return pad.isEmpty() ? old : Image.bitmapToBase64String(pad.getSignatureBitmap());
        } else if (input instanceof Button) {
            return input.getTag() != null ? input.getTag() : old;
        }
        // Only the text fields from the default branch reach this point.
        CharSequence text = ((TextView) input).getText();
        String s = text == null ? "" : text.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        // The type is compared directly, so a field with a null type is handled as text here.
        if ("NUMBER".equals(field.getType())) {
            try {
                // A comma is accepted as the decimal separator: "3,5" becomes 3.5. Input that
                // still fails, such as "3,5,1", is kept as the trimmed string.
                return Double.valueOf(s.replace(',', '.'));
            } catch (NumberFormatException e) {
                return s;
            }
        }
        return s;
    }

    private void save() {
        if (entry == null) {
            return;
        }
        // The old content supplies the values for signature and photo inputs the user left
        // untouched.
        Map<String, Object> old = entry.getContent() != null ? entry.getContent() : new HashMap<>();
        HashMap<String, Object> content = new HashMap<>();
        for (Map.Entry<FreeFormField, View> e : inputs.entrySet()) {
            FreeFormField field = e.getKey();
            Object value = valueOf(field, e.getValue(), old.get(field.getName()));
            // A missing required field aborts the whole save with a toast, before anything is
            // written.
            if (value == null && Boolean.TRUE.equals(field.getRequired())) {
                Toast.makeText(this, "Pflichtfeld fehlt: " + (field.getLabel() != null ? field.getLabel() : field.getName()),
                        Toast.LENGTH_LONG).show();
                return;
            }
            // Null values are left out, so a cleared field drops its key instead of storing null.
            if (value != null) {
                content.put(field.getName(), value);
            }
        }
        // edited is the same object as entry. It is set to EDIT first, so the local row keeps EDIT
        // if sending fails.
        FreeFormEntry edited = entry;
        edited.setContent(content);
        edited.setFormState("EDIT");
        // Disabling the button blocks a second save while the background work runs. It is not
        // re-enabled, because the activity finishes afterwards.
        findViewById(R.id.btn_save).setEnabled(false);
        app.getAppExecutors().networkIO().execute(() -> {
            // The local insert comes first, so the content survives a failed send.
            app.getDatabase().freeFormEntryModel().insert(edited);
            Long entryId = edited.getId();
            String message;
            try {
                // convertValue builds a separate copy, so marking it PERSISTED leaves edited at
                // EDIT. A failed conversion surfaces as an IllegalArgumentException, which is
                // caught below.
                FreeFormEntry sent = Backend.getObjectMapper().convertValue(edited, FreeFormEntry.class);
                sent.setFormState("PERSISTED");
                FreeFormEntry stored = app.getBackend().post("FreeFormEntry", sent, FreeFormEntry.class);
                // When the backend returns no body, the sent copy is stored as the result.
                if (stored == null) {
                    stored = sent;
                }
                stored.setFormState("PERSISTED");
                if (stored.getId() != null && !stored.getId().equals(edited.getId())) {
                    // the backend gave the local entry (id <= 0) its own id
                    app.getDatabase().freeFormEntryModel().deleteById(edited.getId());
                    // entryId follows the backend id, so attachments recorded below point at the
                    // row that now exists.
                    entryId = stored.getId();
                }
                app.getDatabase().freeFormEntryModel().insert(stored);
                message = "Formular gespeichert";
            } catch (Backend.BackendException | IllegalArgumentException e) {
                Log.e(TAG, "sending form entry failed", e);
                message = "Lokal gespeichert, Übertragung fehlgeschlagen";
            }
            // Attachments are recorded whether sending worked or not. entryId is the backend id if
            // one was assigned, else the local entry's id.
            for (View input : inputs.values()) {
                if (input instanceof Button && input.getTag() != null) {
                    // a photo taken now: an attachment of the entry, uploaded later
                    AttachmentUploadStatus status = new AttachmentUploadStatus();
                    status.setOrderId(edited.getOrderId());
                    status.setFormId(edited.getFormId());
                    status.setEntryId(entryId);
                    status.setLocalId(edited.getLocalId());
                    status.setFilename((String) input.getTag());
                    app.getDatabase().attachmentUploadStatusDao().insert(status);
                }
            }
            String m = message;
            // The toast uses the application context because the activity finishes right after.
            // RESULT_OK is set on both the success and the failure path.
            app.getAppExecutors().mainThread().execute(() -> {
                Toast.makeText(app, m, Toast.LENGTH_LONG).show();
                setResult(RESULT_OK);
                finish();
            });
        });
    }
}
