/*
 * Lists the tour steps that are still open, so the user can pick the next one or finish the tour.
 * loadData reads the tour, its status logs, assignments, targets and locations on the disk
 * executor. It drops steps that have a non-deleted log and unloads whose load for the same first
 * assignment is still open. It then swaps the lookup maps and step list on the main thread and
 * refreshes the RecyclerView adapter. Tapping a row passes that step to the TourStepSelectListener
 * and dismisses. The finish button passes null, after a confirmation prompt if steps remain.
 */
package de.belsara.cargo.app.dialogs;

import android.os.Bundle;
import android.util.Log;
import android.util.LongSparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.common.collect.FluentIterable;

import de.belsara.cargo.app.R;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.util.Summary;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * A dialog for selecting an action i.e. a tour step on a tour
 */
public class TourStepSelectDialog extends DialogFragment {

    private static final String TAG = "TourStepSelectDialog";

    public static final String PARAM_TOUR_ID = "PARAM_TOUR_ID";
    private CargoApplication cargoApplication;

    // step selection stuff
    private List<TourStatusLog> tourStatusLogs;
    /**
     * Assigned on the disk thread inside loadData.
     */
    private Tour tour;
    /**
     * Null until loadData posts its result; getItemCount treats null as an empty list.
     */
    private List<TourStep> possibleSteps;
    /**
     * Keyed by assignment id; the three lookup maps start empty and are replaced together on the
     * main thread.
     */
    private LongSparseArray<Assignment> assignmentMap = new LongSparseArray<>();
    private LongSparseArray<Location> locationMap = new LongSparseArray<>();
    private LongSparseArray<Target> targetMap = new LongSparseArray<>();

    // View stuff
    private Toolbar toolbar;
    private MaterialButton finishButton;

    private TourStepSelectAdapter adapter;
    private Long tourId;

    // callback mechanism
    private TourStepSelectListener listener;

    /**
     * Stores the tour id in the fragment arguments for onCreate to read.
     */
    public static TourStepSelectDialog create(Long tourId) {
        Bundle bundle = new Bundle();
        bundle.putLong(TourStepSelectDialog.PARAM_TOUR_ID, tourId);

        TourStepSelectDialog dialog = new TourStepSelectDialog();
        dialog.setArguments(bundle);
        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set the theme for the dialog
        setStyle(STYLE_NORMAL, R.style.AppTheme_NoActionBar);
        Bundle bundle = getArguments();
        if (bundle != null) {
            tourId = bundle.getLong(PARAM_TOUR_ID);
        }

        cargoApplication = (CargoApplication) getActivity().getApplication();
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.dlg_tour_step, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Initialize Toolbar
        toolbar = view.findViewById(de.belsara.common_libs.libs.R.id.toolbar);
        //noinspection ConstantConditions: we will always have icons
        toolbar.setNavigationIcon(de.belsara.common_libs.libs.R.drawable.ic_clear_24px);
        toolbar.setNavigationOnClickListener(unused -> dismiss());
        toolbar.setTitle(R.string.title_select_tour_step);

        // Initialize view holding the list of possible steps
        RecyclerView recyclerView = view.findViewById(R.id.rv_toursteps);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        adapter = new TourStepSelectAdapter();
        recyclerView.setAdapter(adapter);

        // Intialize button for finishing a tour
        finishButton = view.findViewById(R.id.btn_finish);
        // Passing false means the user is asked first whenever open steps remain.
        finishButton.setOnClickListener(unused -> finishTour(false));

        loadData();
    }

    public void setListener(TourStepSelectListener listener) {
        this.listener = listener;
    }

    private void loadData() {
        // Only logs when no activity is attached; loading continues regardless.
        if (getActivity() == null) {
            Log.i(TAG, "Keine Activity!");
        }

        AppDatabase database = cargoApplication.getDatabase();
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            // load data
            tour = database.tourDao().find(tourId);
            tourStatusLogs = database.tourStatusLogDao().loadAllForTour(tourId);
            List<TourStep> tourSteps = new ArrayList<>();

            // map the tourStatusLogs
            FluentIterable<TourStatusLog> mappedTourStepLogs = FluentIterable.from(tourStatusLogs);

            // load the assignments
            LongSparseArray<Assignment> assignmentMap = loadAssignments(tour.getAssignmentIds());

            // prepare maps for look ups
            LongSparseArray<Target> targets = new LongSparseArray<>();
            LongSparseArray<Location> locations;

            // iterate over all steps and check which already where done
            for (TourStep tourStep : tour.getSteps()) {
                // for each step search matching tourStatusLog
                boolean logFound = mappedTourStepLogs.anyMatch(
                        input -> !input.getDeleted() && input.getStepId().equals(tourStep.getId())
                );

                // if no such log was found, we want to process the step
                if (!logFound) {
                    tourSteps.add(tourStep);
                }
            }

            // Filter out all unloadings whose loading is still open
            List<TourStep> filteredTourSteps = FluentIterable.from(tourSteps).filter(tourStep -> {
                if ("Fahrzeug abladen".equals(tourStep.getAction())) {
                    // search for a loading of the same (first) assignment
                    boolean loadingAvailable = tourSteps.stream().anyMatch((step) -> {
                        if ("Fahrzeug aufladen".equals(step.getAction())) {
                            return Objects.equals(step.getAssignmentIds().get(0), tourStep.getAssignmentIds().get(0));

                        } else {
                            return false;
                        }
                    });
                    return !loadingAvailable;
                }
                return true;
            }).toList();

            // now load all related locations (for each target)
            List<Long> locationIds = new ArrayList<>();
            // Collects every target of every loaded assignment, keyed by target id, along with its
            // location id. A repeated location id just reloads the same key.
            for (int i = 0; i < assignmentMap.size(); i++) {
                Assignment assignment = assignmentMap.valueAt(i);
                for (Target target : assignment.getTargets()) {
                    targets.put(target.getId(), target);
                    locationIds.add(target.getLocationId());
                }
            }

            // load the locations
            locations = loadLocations(locationIds);

            // Maps, step list and adapter refresh are updated together on the main thread, so bind
            // never sees a new step list with old maps.
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                this.assignmentMap = assignmentMap;
                this.locationMap = locations;
                this.targetMap = targets;
                this.possibleSteps = filteredTourSteps;
                adapter.notifyDataSetChanged();
            });
        });
    }

    /**
     * Runs one query per id. A repeated id overwrites the same key, and the result of find is
     * stored as returned.
     */
    private LongSparseArray<Assignment> loadAssignments(List<Long> assignmentIds) {
        LongSparseArray<Assignment> map = new LongSparseArray<>();
        AppDatabase database = cargoApplication.getDatabase();
        for (Long id : assignmentIds) {
            Assignment assignment = database.assignmentModel().find(id);
            map.put(id, assignment);
        }
        return map;
    }

    private LongSparseArray<Location> loadLocations(List<Long> locationIds) {
        LongSparseArray<Location> map = new LongSparseArray<>();
        AppDatabase database = cargoApplication.getDatabase();
        for (Long id : locationIds) {
            Location location = database.locationModel().find(id);
            map.put(id, location);
        }
        return map;
    }

    /**
     * Null is passed as the step to mean "finish the tour". This happens directly when no open
     * steps are known, or once the user has confirmed.
     */
    private void finishTour(Boolean confirmed) {
        // Logs the three parts of the condition below.
        Log.i(TAG, "" + (this.possibleSteps != null) + " && "
                + (this.possibleSteps != null && !this.possibleSteps.isEmpty()) + " || " + !confirmed);
        // if no more steps available, directly finish
        // or the user already confirmed the button
        if (confirmed || this.possibleSteps == null || this.possibleSteps.isEmpty()) {
            // everything done so just finish
            if (listener != null) {
                listener.onStepSelect(null);
            }

        } else {
            // prepare dialog
            MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(getContext());
            builder.setTitle(R.string.title_confirm_finish_tour);
            builder.setMessage(R.string.message_confirm_finish_tour);

            // positive button
            builder.setPositiveButton(R.string.ok, (dialogInterface, i) -> {
                // Re-enters with true, which skips the prompt and notifies the listener.
                finishTour(true);
            });
            // negative button
            builder.setNegativeButton(R.string.cancel, (dialogInterface, i) -> {
                // on cancel -> nothing
            });
            // Cancel does nothing, so the select dialog stays open.
            builder.show();
        }
    }

    /**
     * Receives the chosen step, or null when the tour should be finished.
     */
    public interface TourStepSelectListener {
        void onStepSelect(TourStep step);
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private final TextView stepView;
        private final TextView locationView;
        private final TextView vehicleView;

        public ViewHolder(View itemView) {
            super(itemView);

            stepView = itemView.findViewById(de.belsara.common_libs.libs.R.id.tv_step);
            locationView = itemView.findViewById(de.belsara.common_libs.libs.R.id.tv_location);
            vehicleView = itemView.findViewById(de.belsara.common_libs.libs.R.id.tv_vehicle);
        }

        /**
         * Expects targetMap and locationMap to hold the step's target and that target's location,
         * and assignmentMap to hold the first assignment id.
         */
        public void bind(TourStep step) {
            stepView.setText(step.getAction());
            // A recycled row must not keep another step's location or vehicle.
            locationView.setText(null);
            vehicleView.setText(null);

            List<Long> assignmentIds = step.getAssignmentIds();

            // The location line is filled only for steps that have a target.
            if (step.getTargetId() != null) {
                Target target = targetMap.get(step.getTargetId());
                Location location = locationMap.get(target.getLocationId());
                String locationSummary = Summary.buildLocationSummary(location);
                locationView.setText(locationSummary);
            }

            // Only the first assignment is shown, as its single vehicle or as a summary of its
            // vehicles list.
            if (assignmentIds != null && !assignmentIds.isEmpty()) {
                // just get first assignment
                Assignment assignment = assignmentMap.get(assignmentIds.get(0));
                if (assignment.getVehicle() != null) {
                    // wrap vehicle
                    vehicleView.setText(
                            Summary.buildVehicleSummary(assignment.getVehicle()));

                } else {
                    vehicleView.setText(
                            Summary.buildVehicleSummary(assignment.getVehicles().toArray(new Vehicle[0])));
                }
            }
        }

        public void setOnClickListener(View.OnClickListener listener) {
            itemView.setOnClickListener(listener);
        }
    }

    public class TourStepSelectAdapter extends RecyclerView.Adapter<ViewHolder> {

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tour_step_select, parent, false)
            );

        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            holder.bind(possibleSteps.get(position));
            // The position is captured at bind time. Dismissal happens only when a listener is
            // set, so without one a tap does nothing.
            holder.setOnClickListener((view) -> {
                if (listener != null) {
                    listener.onStepSelect(possibleSteps.get(position));
                    dismiss();
                }
            });
        }

        @Override
        public int getItemCount() {
            if (possibleSteps == null) {
                return 0;
            }
            return possibleSteps.size();
        }
    }
}
