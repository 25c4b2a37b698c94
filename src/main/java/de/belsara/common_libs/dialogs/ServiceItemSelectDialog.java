/*
 * Shows a multiple-choice list of the service items fetched from the backend and records the
 * checked ones as performed for one order. The catalogue is loaded on the network executor and
 * handed to the main thread, which fills the items field and the adapter from the same list in the
 * same order, so a list position indexes both. On accept, the checked items go to the static
 * send(), which posts each one on the network executor, shows a summary toast and asks the
 * activity's view model to reload the order's performed items.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.PerformedServiceItem;
import de.belsara.common_libs.models.ServiceItem;
import de.belsara.common_libs.viewmodel.MainViewModel;

/**
 * Choose the performed service items of an order; each chosen one is posted to the backend, then
 * the order's performed items of the activity's MainViewModel are loaded again.
 */
public class ServiceItemSelectDialog extends DialogFragment {
    private static final String TAG = "ServiceItemSelectDialog";
    private static final String ARG_ORDER = "order_id";

    /**
     * Same order as the adapter rows; written and read only on the main thread.
     */
    private final List<ServiceItem> items = new ArrayList<>();

    public static ServiceItemSelectDialog create(Long orderId) {
        ServiceItemSelectDialog f = new ServiceItemSelectDialog();
        Bundle args = new Bundle();
        // putLong unboxes orderId, so it must not be null.
        args.putLong(ARG_ORDER, orderId);
        f.setArguments(args);
        return f;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        long orderId = requireArguments().getLong(ARG_ORDER);
        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        // Scoped to the activity, so the model outlives this dialog and can still be told to
        // reload after it closes.
        MainViewModel model = new ViewModelProvider(requireActivity()).get(MainViewModel.class);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_multiple_choice);
        ListView listView = new ListView(requireContext());
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setAdapter(adapter);
        app.getAppExecutors().networkIO().execute(() -> {
            try {
                List<ServiceItem> loaded = app.getBackend().getList("ServiceItem", ServiceItem.class);
                app.getAppExecutors().mainThread().execute(() -> {
                    items.clear();
                    items.addAll(loaded);
                    adapter.clear();
                    for (ServiceItem item : loaded) {
                        adapter.add(item.getName());
                    }
                });
            } catch (Backend.BackendException e) {
                Log.e(TAG, "loading service items failed", e);
                // On failure the list stays empty, so accepting chooses nothing.
                app.getAppExecutors().mainThread().execute(() -> Toast.makeText(app,
                        "Leistungen konnten nicht geladen werden: " + e.getStatusMessage(), Toast.LENGTH_LONG).show());
            }
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_select_service_items)
                .setView(listView)
                .setPositiveButton(R.string.accept, (dialog, which) -> {
                    List<ServiceItem> chosen = new ArrayList<>();
                    SparseBooleanArray checked = listView.getCheckedItemPositions();
                    // Walks items rather than the adapter; before the load finishes, items is
                    // empty and nothing is chosen.
                    for (int i = 0; i < items.size(); i++) {
                        if (checked.get(i)) {
                            chosen.add(items.get(i));
                        }
                    }
                    send(app, model, orderId, chosen);
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    private static void send(CargoApplication app, MainViewModel model, long orderId, List<ServiceItem> chosen) {
        // An empty choice makes no requests and shows no toast.
        if (chosen.isEmpty()) {
            return;
        }
        app.getAppExecutors().networkIO().execute(() -> {
            int failed = 0;
            // Each item is its own request with quantity 1 and the current time; a failure is
            // counted and the loop goes on. Example: three chosen with one failing gives the
            // message that 1 item could not be saved.
            for (ServiceItem item : chosen) {
                PerformedServiceItem performed = new PerformedServiceItem();
                performed.setOrderId(orderId);
                performed.setServiceItemId(item.getId());
                performed.setTimestamp(new Date());
                performed.setName(item.getName());
                performed.setQuantity(1d);
                try {
                    app.getBackend().post("PerformedServiceItem", performed, null);
                } catch (Backend.BackendException e) {
                    Log.e(TAG, "posting performed service item failed", e);
                    failed++;
                }
            }
            String message = failed == 0 ? "Leistungen gespeichert"
                    : failed + " Leistung(en) konnten nicht gespeichert werden!";
            // The reload runs whatever the failure count.
            app.getAppExecutors().mainThread().execute(() -> {
                Toast.makeText(app, message, Toast.LENGTH_LONG).show();
                model.reloadPerformedServiceItems(orderId);
            });
        });
    }
}
