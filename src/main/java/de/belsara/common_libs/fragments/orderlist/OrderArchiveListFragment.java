/*
 * Shows the orders with status END from the database as rows of work order number and target date,
 * and opens the order details on a tap. The list is observed through the view lifecycle, so
 * database changes update it while the view exists.
 */
package de.belsara.common_libs.fragments.orderlist;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.activities.OrderDetailActivity;
import de.belsara.common_libs.fragments.TwoLineListAdapter;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.util.Formatters;

/** The ended orders (status END) in the database, newest first; a tap shows the order's details. */
public class OrderArchiveListFragment extends Fragment {

    public static OrderArchiveListFragment newInstance() {
        return new OrderArchiveListFragment();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_main_list, container, false);
        TwoLineListAdapter<Order> adapter = new TwoLineListAdapter<>((order, title, subtitle, badge) -> {
            // Orders without a work order number are labeled "Auftrag" followed by their id.
            title.setText(order.getWorkorderNumber() != null ? order.getWorkorderNumber() : "Auftrag " + order.getId());
            subtitle.setText(Formatters.format(order.getTargetDate()));
        }, order -> OrderDetailActivity.showOrder(requireContext(), order.getId()));
        adapter.attach(view);
        ((CargoApplication) requireContext().getApplicationContext()).getDatabase().orderModel()
                .findByStatusAsync("END").observe(getViewLifecycleOwner(), adapter::setItems);
        return view;
    }
}
