/*
 * Shows one tour's name and a list of its steps, each marked either done with its log time or
 * open. Two LiveData queries, one for the tour and one for its status logs, are observed
 * separately. Each observer stores its value in a field and calls show, which rebuilds the whole
 * list from both. The first value to arrive is therefore shown with the other still null until it
 * comes. TourStepAdapter matches each step to its latest non-deleted log and can pass a tapped
 * done step's log to a listener.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.TourStep;
import de.belsara.common_libs.util.Formatters;

/** The tour's name and its steps, the done ones with the time of their log. */
public class TourDetailActivity extends AppCompatActivity {
    private static final String EXTRA_TOUR_ID = "tour_id";

    private TextView nameView;
    private TourStepAdapter adapter;
    /**
     * Latest values of the two observed queries; either may be null until its first delivery.
     */
    private Tour tour;
    private List<TourStatusLog> logs;

    public static void showTour(Activity activity, Long tourId) {
        Intent intent = new Intent(activity, TourDetailActivity.class);
        intent.putExtra(EXTRA_TOUR_ID, tourId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tour_detail);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        setTitle(R.string.tour_detail_title);
        CargoApplication cargoApplication = (CargoApplication) getApplication();
        // Read as a Serializable Long, matching how showTour boxes it. A missing extra gives null,
        // which is passed to both queries as is.
        Long tourId = (Long) getIntent().getSerializableExtra(EXTRA_TOUR_ID);

        nameView = findViewById(R.id.tv_tour_name);
        RecyclerView stepsView = findViewById(R.id.rv_tour_steps);
        stepsView.setLayoutManager(new LinearLayoutManager(this));
        adapter = new TourStepAdapter();
        stepsView.setAdapter(adapter);

        // Observed with this activity as owner, so updates stop when it is destroyed and arrive
        // again on each change.
        cargoApplication.getDatabase().tourDao().findAsync(tourId).observe(this, t -> {
            tour = t;
            show();
        });
        cargoApplication.getDatabase().tourStatusLogDao().loadAllForTourAsync(tourId).observe(this, l -> {
            logs = l;
            show();
        });
    }

    /**
     * Called from both observers. A null tour shows the not-found text and an empty list.
     */
    private void show() {
        nameView.setText(tour != null ? tour.getName() : getString(R.string.tour_not_found));
        adapter.setTour(tour, logs);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The action bar's up arrow reports android.R.id.home, and it closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Rows of a tour's steps in tour order. A step is done when a log that is not deleted names
     * it; a tap on a done step hands that log (the latest one) to the listener.
     */
    public static class TourStepAdapter extends RecyclerView.Adapter<TourStepAdapter.ViewHolder> {

        public interface Listener {
            void onRevert(TourStatusLog log);
        }

        /**
         * Parallel lists: stepLogs.get(i) is the log of steps.get(i), or null when that step is
         * open.
         */
        private final List<TourStep> steps = new ArrayList<>();
        private final List<TourStatusLog> stepLogs = new ArrayList<>();
        /**
         * May stay null; taps on done steps then do nothing.
         */
        private Listener listener;

        public TourStepAdapter() {
        }

        public void setListener(Listener listener) {
            this.listener = listener;
        }

        /**
         * Rebuilds both lists from scratch on each call, so no stale row survives. A null tour or
         * null steps give an empty list.
         */
        public void setTour(Tour tour, List<TourStatusLog> logs) {
            steps.clear();
            stepLogs.clear();
            if (tour != null && tour.getSteps() != null) {
                for (TourStep step : tour.getSteps()) {
                    steps.add(step);
                    stepLogs.add(findLog(step, logs));
                }
            }
            notifyDataSetChanged();
        }

        /**
         * A linear scan per step, so setTour costs steps times logs comparisons.
         */
        private static TourStatusLog findLog(TourStep step, List<TourStatusLog> logs) {
            TourStatusLog found = null;
            if (logs != null) {
                for (TourStatusLog log : logs) {
                    // A log replaces the current pick when it is not deleted, names this step, and
                    // the pick is empty, has no timestamp, or is not later than the log. Ties go
                    // to the later log in the list. A log without a timestamp is taken only when
                    // there is no pick or the pick also lacks one. Example: logs at 10:00, 11:00
                    // and 10:30 end with 11:00, since 10:30 is before 11:00.
                    if (!Boolean.TRUE.equals(log.getDeleted()) && Objects.equals(log.getStepId(), step.getId())
                            && (found == null || found.getTimestamp() == null
                            || (log.getTimestamp() != null && !log.getTimestamp().before(found.getTimestamp())))) {
                        found = log;
                    }
                }
            }
            return found;
        }

        @NonNull
        @Override
        public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            return new ViewHolder(LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_tour_step, parent, false));
        }

        @Override
        public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
            TourStep step = steps.get(position);
            TourStatusLog log = stepLogs.get(position);
            holder.actionView.setText(step.getAction());
            holder.descriptionView.setText(step.getDescription());
            // Hides the description row for null or empty text.
            holder.descriptionView.setVisibility(step.getDescription() == null || step.getDescription().isEmpty()
                    ? View.GONE : View.VISIBLE);
            if (log != null) {
                // A missing timestamp puts an empty time into the done text.
                String time = log.getTimestamp() != null ? Formatters.format(log.getTimestamp(), "dd.MM HH:mm") : "";
                holder.timeView.setText(holder.itemView.getContext().getString(R.string.tour_step_done, time));
                // The listener is read at tap time, so one set after binding still applies.
                holder.itemView.setOnClickListener(v -> {
                    if (listener != null) {
                        listener.onRevert(log);
                    }
                });
            } else {
                holder.timeView.setText(R.string.tour_step_open);
                // Rows are recycled, so an open step must clear any click listener a done step
                // left on this view.
                holder.itemView.setOnClickListener(null);
                // setOnClickListener makes the view clickable even when given null, so
                // clickability is turned off separately.
                holder.itemView.setClickable(false);
            }
        }

        @Override
        public int getItemCount() {
            return steps.size();
        }

        public static class ViewHolder extends RecyclerView.ViewHolder {
            final TextView actionView;
            final TextView descriptionView;
            final TextView timeView;

            ViewHolder(View itemView) {
                super(itemView);
                actionView = itemView.findViewById(R.id.tv_step_action);
                descriptionView = itemView.findViewById(R.id.tv_step_description);
                timeView = itemView.findViewById(R.id.tv_step_time);
            }
        }
    }
}
