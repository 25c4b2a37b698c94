/*
 * Shows a full-screen dialog for confirming one tour step and turns the user's input into a
 * TourStatusLogConfirmedData for a caller-supplied ConfirmListener. create packs the tour id and
 * status-log id into the arguments, and onCreate reads them back. onViewCreated wires the views
 * and starts loadData, which queries the database on the disk executor and then fills the views on
 * the main thread. The step's confirm data picks the mode: SIMPLE needs one tap on Save, while
 * SIGNATURE shows a signature pad, a name field and a no-signature spinner. Every input change
 * calls validate, which shows or hides the Save item, and save collects the checked assignments
 * plus signature or reason before dismissing.
 */
package de.belsara.cargo.app.dialogs;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.DialogFragment;

import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.checkbox.MaterialCheckBox;
import com.google.android.material.textfield.TextInputLayout;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.TourStatusLogConfirmedData;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.models.TourStep_;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.util.Image;
import de.belsara.common_libs.util.StringUtil;
import de.belsara.common_libs.util.Summary;
import de.belsara.common_libs.util.UI;

import java.util.ArrayList;
import java.util.List;

/**
 * A dialog that allows a user to confirm a specific step
 * either directly, with a signature and a name or with
 * giving a reason why no signature was given.
 * The confirmation data of the step contains:<br>
 * text: (optional) The message shown to the user
 * type: A string indicating what way the confirmation should take place.
 * * SIMPLE: An easy confirmation with no additional information, only one click
 * * SIGNATURE: A more sophisticated confirmation including a signature and a name of the person
 */
public class TourStepConfirmDialog extends DialogFragment {

    private static final String TAG = "TourStepConfirmDialog";

    public static final String PARAM_TOUR_ID = "PARAM_TOUR_ID";
    public static final String PARAM_TOUR_STATUS_ID = "PARAM_TOUR_STATUS_ID";

    /**
     * Read from the arguments in onCreate; if no arguments were set they stay null.
     */
    private Long tourId;
    private Long tourStatusId;
    /**
     * Assigned only on the main thread once loadData has found both records.
     */
    private Tour tour;
    private TourStatusLog tourStatusLog;
    // necessary stuff to work with db
    private CargoApplication cargoApplication;
    // Keep track of which vehicles where confirmed
    private ArrayList<Assignment> assignmentList = new ArrayList<>();
    /**
     * Wraps the same assignmentList instance for the dialog's lifetime, so loadData refills that
     * list in place rather than replacing it.
     */
    private AssignmentAdapter adapter;
    /**
     * Null until loadData's disk task has found the step; validate hides Save while it is null.
     */
    private TourStep_.ConfirmData confirmData;

    // View references
    private Toolbar toolbar;
    private TextView messageView;
    private FrameLayout signatureContainer;
    private SignaturePad signaturePad;
    private ImageButton clearButton;
    private AppCompatSpinner noSignatureSpinner;
    private TextInputLayout nameView;
    private MenuItem saveMenuItem;
    private ConstraintLayout constraintLayout;
    private ListView vehiclesListView;

    // callback
    private ConfirmListener listener;

    /**
     * The ids travel in the fragment arguments rather than fields, so onCreate can read them back
     * whenever the fragment is created from them.
     */
    public static TourStepConfirmDialog create(Long tourId, Long tourStatusId) {
        Bundle bundle = new Bundle();
        bundle.putLong(TourStepConfirmDialog.PARAM_TOUR_ID, tourId);
        bundle.putLong(TourStepConfirmDialog.PARAM_TOUR_STATUS_ID, tourStatusId);

        TourStepConfirmDialog dialog = new TourStepConfirmDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Uses a full-screen app theme without an action bar, because the dialog supplies its own
        // Toolbar.
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar);

        setHasOptionsMenu(true);

        // Get data from calling context
        Bundle bundle = getArguments();
        if (bundle != null) {
            tourId = bundle.getLong(PARAM_TOUR_ID);
            tourStatusId = bundle.getLong(PARAM_TOUR_STATUS_ID);
        }

        // Get any additional objects
        cargoApplication = (CargoApplication) getActivity().getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_tour_step_confirm, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        toolbar = view.findViewById(R.id.toolbar);
        //noinspection ConstantConditions: we will always have icons
        toolbar.setNavigationIcon(R.drawable.ic_clear_24px);
        // Closes without calling the listener, so nothing is confirmed.
        toolbar.setNavigationOnClickListener(unused -> dismiss());
        toolbar.setTitle(R.string.title_confirm_current_step);
        toolbar.inflateMenu(R.menu.dialog_tour_step_confirm);

        // Kept in a field so that validate can toggle its visibility later.
        saveMenuItem = toolbar.getMenu().findItem(R.id.action_save);

        toolbar.setOnMenuItemClickListener(item -> {
            if (item.getItemId() == R.id.action_save) {
                save();
                return true;
            }
            return false;
        });

        constraintLayout = view.findViewById(R.id.layout);
        messageView = view.findViewById(R.id.message);

        signatureContainer = view.findViewById(R.id.signature_view_container);
        noSignatureSpinner = view.findViewById(R.id.no_signature_spinner);
        noSignatureSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                // The spinner's first entry means "signature given": choosing it shows the pad and
                // name, and any other entry hides them. For types other than SIGNATURE these views
                // stay hidden.
                if (confirmData != null && "SIGNATURE".equals(confirmData.type)) {
                    showSignature(position == 0);
                }
                validate();
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });
        nameView = view.findViewById(R.id.name_view);
        // Every edit to the name re-runs validate, so Save appears once the name is no longer
        // blank.
        nameView.getEditText().addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                validate();
            }
        });

        signaturePad = view.findViewById(R.id.signature_view);
        // Both finishing a stroke and clearing the pad re-run validate, because pad emptiness is
        // part of the signature rule.
        signaturePad.setOnSignedListener(new SignaturePad.OnSignedListener() {
            @Override
            public void onStartSigning() {

            }

            @Override
            public void onSigned() {
                validate();
            }

            @Override
            public void onClear() {
                validate();
            }
        });

        clearButton = view.findViewById(R.id.btn_clear);
        // Clearing fires onClear above, which in turn hides Save again.
        clearButton.setOnClickListener(unused -> signaturePad.clear());

        vehiclesListView = view.findViewById(R.id.lv_vehicles);
        adapter = new AssignmentAdapter(getContext(), assignmentList);
        vehiclesListView.setAdapter(adapter);

        // Runs last, so every view reference used by the loaded-data callback is already assigned.
        loadData();
    }

    public void setConfirmListener(ConfirmListener listener) {
        this.listener = listener;
    }

    private void loadData() {
        // Database lookups run on the disk executor; all view and field updates are posted back to
        // the main thread.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            // Load data from local database
            Tour tour = cargoApplication.getDatabase().tourDao().find(tourId);
            TourStatusLog tourStatusLog = cargoApplication.getDatabase().tourStatusLogDao().find(tourStatusId);
            // Without both records the dialog only shows a toast. confirmData stays null, so Save
            // remains hidden.
            if (tour == null || tourStatusLog == null) {
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(getContext(), "Daten nicht vollständig!", Toast.LENGTH_LONG).show();
                });
                return;
            }

            // The status log's step id selects the step inside the tour, and that step's
            // must-confirm data decides the mode.
            confirmData = tour.getStep(tourStatusLog.getStepId()).getMustConfirm();

            // The step's assignment ids are converted to an array for a single list query.
            List<Assignment> assignmentList = cargoApplication.getDatabase().assignmentModel()
                    .findList(tour.getStep(tourStatusLog.getStepId()).getAssignmentIds().toArray(new Long[0]));

            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                this.tour = tour;
                this.tourStatusLog = tourStatusLog;

                // Refilled in place because the adapter holds this exact list object.
                this.assignmentList.clear();
                this.assignmentList.addAll(assignmentList);

                TourStep step = tour.getStep(tourStatusLog.getStepId());
                // An explicit text wins; otherwise the step's action string selects the load
                // message, the unload message or the generic message.
                if (confirmData.text != null) {
                    messageView.setText(confirmData.text);
                } else {
                    if ("Fahrzeug aufladen".equals(step.getAction())) {
                        messageView.setText(R.string.message_confirm_load);
                    } else if ("Fahrzeug abladen".equals(step.getAction())) {
                        messageView.setText(R.string.message_confirm_unload);
                    } else {
                        messageView.setText(R.string.message_confirm_step);
                    }
                }

                updateConfirmTypeVisibility(confirmData);

                adapter.notifyDataSetChanged();
                // Resizes the list view after the adapter change, through the shared UI helper.
                UI.setListViewHeightBasedOnChildren(vehiclesListView);

                // First point at which confirmData is known, so Save can become visible here.
                validate();
            });
        });
    }

    /**
     * Toggles only the pad and the name; the spinner stays visible so the user can switch back to
     * the signature entry.
     */
    private void showSignature(boolean show) {
        int visibility = show ? View.VISIBLE : View.GONE;
        signatureContainer.setVisibility(visibility);
        nameView.setVisibility(visibility);
    }

    /**
     * Nothing is savable without confirm data. SIMPLE is always savable. For any other type,
     * position 0 needs a non-empty pad and a non-blank name; other positions are always savable.
     */
    private void validate() {
        // The menu item can only be save if the data is valid for a signature or when it's a simple confirmation
        if (confirmData == null) {
            // Nothing to confirm before loadData has posted its result, or without data.
            saveMenuItem.setVisible(false);
        } else if ("SIMPLE".equals(confirmData.type)) {
            saveMenuItem.setVisible(true);
        } else {
            // Position 0 is the signature entry, matching showSignature(position == 0) in the
            // spinner listener.
            if (noSignatureSpinner.getSelectedItemPosition() == 0) {
                saveMenuItem.setVisible(!signaturePad.isEmpty() && !StringUtil.isBlank(nameView.getEditText().getText().toString()));
            } else {
                saveMenuItem.setVisible(true);
            }
        }
    }

    private void updateConfirmTypeVisibility(TourStep_.ConfirmData confirmTypeData) {
        // Only SIGNATURE shows the pad, spinner and name; SIMPLE and any other type hide all
        // three.
        int visibility = "SIGNATURE".equals(confirmTypeData.type) ? View.VISIBLE : View.GONE;

        signatureContainer.setVisibility(visibility);
        noSignatureSpinner.setVisibility(visibility);
        nameView.setVisibility(visibility);
    }

    /**
     * Builds the result from the current view state, passes it to the listener if one is set, and
     * always dismisses.
     */
    private void save() {
        ArrayList<Long> confirmedVehicles = new ArrayList<>();
        // build list of confirmed vehicles
        for (int i = 0; i < vehiclesListView.getChildCount(); i++) {
            MaterialCheckBox checkBox = (MaterialCheckBox) vehiclesListView.getChildAt(i);
            if (checkBox.isChecked()) {
                confirmedVehicles.add(assignmentList.get(i).getId());
            }
        }

        TourStatusLogConfirmedData confirmedData = new TourStatusLogConfirmedData();
        confirmedData.setConfirmedAssignments(confirmedVehicles);

        // Only SIGNATURE adds a name and signature, or a reason; every other type carries just the
        // confirmed assignments.
        if ("SIGNATURE".equals(confirmData.type)) {
            if (noSignatureSpinner.getSelectedItemPosition() == 0) {
                // Build signature data
                confirmedData.setName(nameView.getEditText().getText().toString());
                // The drawn bitmap is stored as a Base64 string produced by the Image helper.
                confirmedData.setSignature(Image.bitmapToBase64String(signaturePad.getSignatureBitmap()));
            } else {
                // The selected spinner item is cast to String and stored as the reason for the
                // missing signature.
                confirmedData.setNoSignatureReason((String) noSignatureSpinner.getSelectedItem());
            }
        }

        if (listener != null) {
            listener.onConfirm(confirmedData);
        }

        dismiss();
    }

    /**
     * Receives the assembled data only from save; closing through the toolbar never calls it.
     */
    public interface ConfirmListener {
        void onConfirm(TourStatusLogConfirmedData data);
    }

    /**
     * Renders each assignment as a checkbox row whose label summarises its vehicle or vehicles.
     */
    public static class AssignmentAdapter extends ArrayAdapter<Assignment> {

        public AssignmentAdapter(Context context, List<Assignment> assignments) {
            super(context, android.R.layout.simple_list_item_1, assignments);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get data item for this position
            Assignment assignment = getItem(position);
            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_assignment_vehicle, parent, false);
            }
            // The inflated row layout's root is cast directly to the checkbox, so the layout must
            // have a MaterialCheckBox as its root.
            MaterialCheckBox checkBox = (MaterialCheckBox) convertView;
            // Uses the single vehicle when the assignment has one; otherwise summarises the whole
            // vehicles list.
            if (assignment.getVehicle() != null) {
                checkBox.setText(Summary.buildVehicleSummary(assignment.getVehicle()));
            } else {
                checkBox.setText(Summary.buildVehicleSummary(assignment.getVehicles().toArray(new Vehicle[0])));
            }
            return convertView;
        }
    }
}
