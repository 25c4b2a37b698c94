/*
 * Lists where the steps of a tour go. For every step whose target is found among the tour's
 * assignments, a row shows the step action, a target-type label and the target's stored location.
 * load reads the tour, its assignments and the locations on the disk I/O executor and builds the
 * rows there. It then swaps them into stepTargets, the list the ArrayAdapter shows, on the main
 * thread. A tap opens navigation to the row's location when it is valid and otherwise shows a
 * toast.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.util.Geo;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.Summary;
import de.belsara.common_libs.views.LocationView;

/** The targets of the tour's steps with address and coordinates; a tap starts navigation there. */
public class TourMapActivity extends AppCompatActivity {
    private static final String EXTRA_TOUR_ID = "tour_id";

    private CargoApplication cargoApplication;
    /**
     * The adapter's backing list. It is changed only on the main thread, and each change is
     * followed by notifyDataSetChanged.
     */
    private final List<StepTarget> stepTargets = new ArrayList<>();
    private ArrayAdapter<StepTarget> adapter;
    private TextView emptyView;

    public static void showTour(Activity activity, Long tourId) {
        Intent intent = new Intent(activity, TourMapActivity.class);
        intent.putExtra(EXTRA_TOUR_ID, tourId);
        activity.startActivity(intent);
    }

    /** One row: the step and where its target is. */
    static class StepTarget {
        final String title;
        /**
         * Taken as returned by the location lookup; the tap handler checks it with
         * Geo.isValidLocation before navigating.
         */
        final Location location;

        StepTarget(String title, Location location) {
            this.title = title;
            this.location = location;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_map);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.tour_map_title);
        cargoApplication = (CargoApplication) getApplication();
        Long tourId = (Long) getIntent().getSerializableExtra(EXTRA_TOUR_ID);

        emptyView = findViewById(R.id.tv_tour_targets_empty);
        ListView listView = findViewById(R.id.lv_tour_targets);
        // The resource id is 0 because getView inflates the row layout itself instead of using
        // ArrayAdapter's default text view.
        adapter = new ArrayAdapter<StepTarget>(this, 0, stepTargets) {
            @NonNull
            @Override
            public View getView(int position, View view, @NonNull ViewGroup parent) {
                // Reuses a recycled row when one is given; only new rows are inflated.
                if (view == null) {
                    view = LayoutInflater.from(getContext()).inflate(R.layout.list_item_tour_target, parent, false);
                }
                StepTarget stepTarget = getItem(position);
                ((TextView) view.findViewById(R.id.tv_target_title)).setText(stepTarget.title);
                ((LocationView) view.findViewById(R.id.lv_target_location)).setLocation(stepTarget.location);
                return view;
            }
        };
        listView.setAdapter(adapter);
        listView.setOnItemClickListener((parent, view, position, id) -> {
            // Positions match stepTargets because the adapter wraps that same list.
            Location location = stepTargets.get(position).location;
            if (Geo.isValidLocation(location)) {
                IntentInvoker.startNavigationTo(this, location);
            } else {
                Toast.makeText(this, R.string.tour_invalid_location, Toast.LENGTH_LONG).show();
            }
        });

        load(tourId);
    }

    private void load(Long tourId) {
        // All database reads happen on the disk executor, and no view is touched here.
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            AppDatabase db = cargoApplication.getDatabase();
            List<StepTarget> rows = new ArrayList<>();
            Tour tour = db.tourDao().find(tourId);
            if (tour != null && tour.getSteps() != null) {
                // A tour without assignment ids gets an empty list, so every step is skipped and
                // the empty view shows.
                List<Assignment> assignments = tour.getAssignmentIds() != null
                        ? db.assignmentModel().findList(tour.getAssignmentIds().toArray(new Long[0]))
                        : new ArrayList<>();
                for (TourStep step : tour.getSteps()) {
                    Target target = findTarget(assignments, step.getTargetId());
                    // Steps whose target is in none of the loaded assignments are left out, so
                    // there can be fewer rows than steps.
                    if (target == null) {
                        continue;
                    }
                    // Title example: action "A" with target label "L" gives "A – L".
                    rows.add(new StepTarget(step.getAction() + " – " + Summary.targetLabel(target.getType()),
                            db.locationModel().find(target.getLocationId())));
                }
            }
            // Rows are built in a local list and swapped in on the main thread, so the adapter
            // never sees a half-filled list.
            cargoApplication.getAppExecutors().mainThread().execute(() -> {
                stepTargets.clear();
                stepTargets.addAll(rows);
                adapter.notifyDataSetChanged();
                emptyView.setVisibility(rows.isEmpty() ? View.VISIBLE : View.GONE);
            });
        });
    }

    /**
     * The first assignment in list order that holds the target wins. A null id matches nothing.
     */
    private static Target findTarget(List<Assignment> assignments, Long targetId) {
        if (targetId == null) {
            return null;
        }
        for (Assignment assignment : assignments) {
            Target target = assignment.getTarget(targetId);
            if (target != null) {
                return target;
            }
        }
        return null;
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
