/*
 * Lists the orders still open for the signed-in operator and lets the host act on one. The
 * operator row, looked up by the application's operator id, drives a switchMap. That switchMap
 * records the operator's current order for the "Aktuell" badge and switches to a query chosen by
 * role, or to an empty list when no operator row exists. A tap goes to showActions, which asks the
 * host found by getInteractions for its actions, shows their titles in a dialog and reports the
 * chosen action id and the order back to that host.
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
import java.util.Objects;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.util.Formatters;

/**
 * The open orders (status other than END) of the logged-in operator, all open orders for a
 * dispatcher. A tap offers the host's actions ({@link OrderListInteractions#getActions()}) and
 * passes the chosen action id and the order to {@link OrderListInteractions#onAction}.
 */
public class OrderListFragment extends Fragment {

    /** Implemented by the host activity (or parent fragment). */
    public interface OrderListInteractions {
        /**
         * Called with the actionId of the chosen entry and the tapped order.
         */
        void onAction(@NonNull String action, Order order);

        /**
         * Read at each tap; null or empty shows a short toast instead of a dialog.
         */
        List<OrderItemAction> getActions();
    }

    /**
     * One dialog entry: the id reported to onAction and the string resource shown as its title.
     */
    public static class OrderItemAction {
        public final String actionId;
        public final int titleRes;

        public OrderItemAction(String actionId, int titleRes) {
            this.actionId = actionId;
            this.titleRes = titleRes;
        }
    }

    /**
     * Set inside the switchMap before the new order list is emitted, so rows bound from that list
     * compare against the matching operator.
     */
    private Long currentOrderId;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        TwoLineListAdapter<Order> adapter = new TwoLineListAdapter<>((order, title, subtitle, badge) -> {
            title.setText(order.getWorkorderNumber() != null ? order.getWorkorderNumber() : "Auftrag " + order.getId());
            // The subtitle is the raw status id followed by the formatted target date.
            subtitle.setText(order.getStatusId() + " · " + Formatters.format(order.getTargetDate()));
            if (currentOrderId != null && currentOrderId.equals(order.getId())) {
                badge.setText("Aktuell");
                badge.setVisibility(View.VISIBLE);
            }
        }, this::showActions);
        adapter.attach(view);

        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        AppDatabase db = app.getDatabase();
        LiveData<OperatorUser> operator = db.operatorUserModel().findAsync(app.getOperatorId());
        LiveData<List<Order>> orders = Transformations.switchMap(operator, op -> {
            currentOrderId = op == null ? null : op.getCurrentOrderId();
            if (op == null) {
                // No operator row yields an empty list, which makes the empty view visible.
                return new MutableLiveData<>(new ArrayList<>());
            }
            if (op.isDispatcher()) {
                // Dispatchers see all stored orders filtered in memory: any order whose status id
                // is not exactly "END" is kept, including one with a null status.
                return Transformations.map(db.orderModel().loadAllAsync(), list -> {
                    List<Order> open = new ArrayList<>();
                    for (Order o : list) {
                        if (!"END".equals(o.getStatusId())) {
                            open.add(o);
                        }
                    }
                    return open;
                });
            }
            // Non-dispatchers use a DAO query that is given their id and "END", the same status
            // the dispatcher branch drops.
            return db.orderModel().findForOperatorAsync(op.getId(), "END");
        });
        orders.observe(getViewLifecycleOwner(), adapter::setItems);
        return view;
    }

    /**
     * A parent fragment that implements the interface takes priority over the activity; the result
     * is null when neither does.
     */
    private OrderListInteractions getInteractions() {
        if (getParentFragment() instanceof OrderListInteractions) {
            return (OrderListInteractions) getParentFragment();
        }
        return getActivity() instanceof OrderListInteractions ? (OrderListInteractions) getActivity() : null;
    }

    private void showActions(Order order) {
        OrderListInteractions host = getInteractions();
        List<OrderItemAction> actions = host == null ? null : host.getActions();
        if (actions == null || actions.isEmpty()) {
            Toast.makeText(requireContext(), R.string.no_actions, Toast.LENGTH_SHORT).show();
            return;
        }
        // A copy of the host's list, so the labels and the ids looked up on click stay aligned by
        // index.
        List<OrderItemAction> shown = new ArrayList<>(actions);
        CharSequence[] labels = new CharSequence[shown.size()];
        for (int i = 0; i < shown.size(); i++) {
            labels[i] = getString(shown.get(i).titleRes);
        }
        // The title is the work order number, or the generic select-action text when that number
        // is null.
        new MaterialAlertDialogBuilder(requireContext())
                .setTitle(Objects.toString(order.getWorkorderNumber(), getString(R.string.select_action)))
                .setItems(labels, (d, which) -> host.onAction(shown.get(which).actionId, order))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
