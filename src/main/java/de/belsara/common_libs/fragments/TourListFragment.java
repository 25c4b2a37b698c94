/*
 * Lists the tours for the signed-in operator and forwards a chosen tour action to the host. The
 * operator row drives a switchMap that records the operator's current tour for the "Aktuell"
 * badge. It then switches to a tour query picked by role, or to an empty list when there is no
 * operator row. A tap runs showActions, which shows the labels of the host's TourAction list and
 * passes the chosen id and the tour to onTourAction.
 */
package de.belsara.common_libs.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.util.Formatters;

/**
 * The tours of the logged-in operator (all tours for a dispatcher). A tap offers the host's
 * {@link TourActions#getTourActions()} and passes the chosen one to {@link TourActions#onTourAction}.
 */
public class TourListFragment extends Fragment {

    /** Implemented by the host activity (or parent fragment). */
    public interface TourActions {
        /**
         * Read at every tap; null or empty gives a toast instead of a dialog.
         */
        List<TourAction> getTourActions();

        void onTourAction(String action, Tour tour);
    }

    /**
     * One dialog entry, with a ready label text rather than a resource id.
     */
    public static class TourAction {
        public final String id;
        public final String label;

        public TourAction(String id, String label) {
            this.id = id;
            this.label = label;
        }
    }

    /**
     * Updated in the switchMap before the matching tour list is emitted, so each bind compares
     * against the right operator.
     */
    private Long currentTourId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        TwoLineListAdapter<Tour> adapter = new TwoLineListAdapter<>((tour, title, subtitle, badge) -> {
            title.setText(tour.getName() != null ? tour.getName() : "Tour " + tour.getId());
            // A tour without a step list counts as zero steps.
            int steps = tour.getSteps() == null ? 0 : tour.getSteps().size();
            subtitle.setText(Formatters.format(tour.getDate()) + " · " + steps + " Schritte");
            if (currentTourId != null && currentTourId.equals(tour.getId())) {
                badge.setText("Aktuell");
                badge.setVisibility(View.VISIBLE);
            }
        }, this::showActions);
        adapter.attach(view);

        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        AppDatabase db = app.getDatabase();
        LiveData<OperatorUser> operator = db.operatorUserModel().findAsync(app.getOperatorId());
        LiveData<List<Tour>> tours = Transformations.switchMap(operator, op -> {
            currentTourId = op == null ? null : op.getCurrentTourId();
            if (op == null) {
                return new MutableLiveData<>(new ArrayList<>());
            }
            // Both queries receive "END": dispatchers get the all-tours query, everyone else the
            // query for their own operator id.
            return op.isDispatcher() ? db.tourDao().loadAllAsync("END") : db.tourDao().loadForOperatorAsync(op.getId(), "END");
        });
        tours.observe(getViewLifecycleOwner(), adapter::setItems);
        return view;
    }

    /**
     * A parent fragment implementing TourActions takes priority over the activity; the result is
     * null when neither does.
     */
    private TourActions getInteractions() {
        if (getParentFragment() instanceof TourActions) {
            return (TourActions) getParentFragment();
        }
        return getActivity() instanceof TourActions ? (TourActions) getActivity() : null;
    }

    private void showActions(Tour tour) {
        TourActions host = getInteractions();
        List<TourAction> actions = host == null ? null : host.getTourActions();
        if (actions == null || actions.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_actions, Toast.LENGTH_SHORT).show();
            return;
        }
        CharSequence[] labels = new CharSequence[actions.size()];
        for (int i = 0; i < actions.size(); i++) {
            // Labels are kept in list order, so the dialog's click position indexes back into the
            // same list.
            labels[i] = actions.get(i).label;
        }
        // The title is the tour name, or the select-action text when the name is null.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(tour.getName() != null ? tour.getName() : getString(R.string.select_action))
                .setItems(labels, (d, which) -> host.onTourAction(actions.get(which).id, tour))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
