/*
 * Builds a list dialog whose first row is the "no vehicle" entry and whose further rows are filled
 * in after the dialog opens. onCreateDialog starts a disk read of all rescue vehicles, then on the
 * main thread copies them into the vehicles field and appends one label per vehicle to the same
 * adapter. A tap maps the row position back to that field, and row 0 or any row without a loaded
 * vehicle gives null to the listener set through setListener. Cancel closes the dialog without a
 * callback.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.RescueVehicle;

/** Choose a rescue vehicle from the database, or "Kein Fahrzeug" (reported as null). */
public class VehicleSelectDialog extends DialogFragment {

    public interface VehicleSelectListener {
        void onSelect(RescueVehicle rescueVehicle);
    }

    /**
     * Receives the choice; when none is set, a tap only closes the dialog.
     */
    private VehicleSelectListener listener;
    /**
     * Vehicles in adapter order, offset by one for the leading "no vehicle" row; only touched on
     * the main thread.
     */
    private final List<RescueVehicle> vehicles = new ArrayList<>();

    public VehicleSelectDialog() {
    }

    public void setListener(VehicleSelectListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        // Added first, before any database row arrives, so position 0 always means no vehicle.
        adapter.add(getString(R.string.dm_no_vehicle));
        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            List<RescueVehicle> loaded = app.getDatabase().rescueVehicleModel().loadAll();
            // Adapter and list are updated on the main thread, because the adapter backs the shown
            // list.
            app.getAppExecutors().mainThread().execute(() -> {
                vehicles.clear();
                vehicles.addAll(loaded);
                for (RescueVehicle v : loaded) {
                    // The label falls back to "#" plus the id when there is no name, and the plate
                    // is appended in brackets only when it is non-empty.
                    String name = v.getName() != null ? v.getName() : "#" + v.getId();
                    String plate = v.getLicensePlate();
                    adapter.add(plate == null || plate.isEmpty() ? name : name + " (" + plate + ")");
                }
            });
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_select_rescue_vehicle)
                .setAdapter(adapter, (dialog, which) -> {
                    if (listener != null) {
                        // Row i maps to vehicles.get(i - 1), so row 2 is the second loaded
                        // vehicle; a row beyond the list size gives null rather than an index
                        // error.
                        listener.onSelect(which == 0 || which > vehicles.size() ? null : vehicles.get(which - 1));
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
