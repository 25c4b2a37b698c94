/*
 * Shows the operator's shifts, fetched fresh from the backend whenever the view is built. The
 * request runs on the network executor. The result is sorted by start and handed to the adapter on
 * the main thread, or on a backend error the empty view shows an error text instead. Rows are not
 * clickable, because no click listener is passed to the adapter.
 */
package de.belsara.common_libs.fragments;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import java.util.Collections;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Shift;
import de.belsara.common_libs.util.Formatters;

/** The operator's shifts, loaded from the backend (GET Shift?operatorId=..) each time the view is created. */
public class ShiftScheduleFragment extends Fragment {
    private static final String TAG = "ShiftScheduleFragment";

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        TwoLineListAdapter<Shift> adapter = new TwoLineListAdapter<>((shift, title, subtitle, badge) -> {
            // The title joins the start as weekday, date and time with just the end time,
            // separated by a dash.
            title.setText(Formatters.format(shift.getStart(), "EE dd.MM.yyyy HH:mm") + " – " + Formatters.format(shift.getEnd(), "HH:mm"));
            subtitle.setText(shift.getDescription() != null ? shift.getDescription() : "");
        }, null);
        adapter.attach(view);

        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        // Read on the main thread before the request starts, then captured by the background task.
        Long operatorId = app.getOperatorId();
        app.getAppExecutors().networkIO().execute(() -> {
            try {
                List<Shift> shifts = app.getBackend().getList("Shift?operatorId=" + operatorId, Shift.class);
                // Ascending by start; a shift without a start compares as equal to every other
                // shift.
                Collections.sort(shifts, (a, b) -> a.getStart() == null || b.getStart() == null ? 0 : a.getStart().compareTo(b.getStart()));
                app.getAppExecutors().mainThread().execute(() -> {
                    // The view may be gone by the time the response arrives, in which case the
                    // result is dropped.
                    if (getView() != null) {
                        adapter.setItems(shifts);
                    }
                });
            } catch (Backend.BackendException e) {
                Log.e(TAG, "load shifts", e);
                app.getAppExecutors().mainThread().execute(() -> {
                    if (getView() != null) {
                        // The empty text is set before the list is cleared, so the empty view
                        // appears already carrying the error message.
                        adapter.setEmptyText(getString(R.string.shift_load_error, e.getStatusMessage()));
                        // Null clears the rows and makes the empty view visible.
                        adapter.setItems(null);
                    }
                });
            }
        });
        return view;
    }
}
