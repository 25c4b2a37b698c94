/*
 * Inflates its toolbar, radio group and empty text from view_vehicle_list. setVehicles fills the
 * group with one radio button per vehicle. The vehicles list and the group's children are kept in
 * the same order, and getCurrentVehicle relies on that to map the checked button back to its
 * vehicle.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Vehicle;
import de.belsara.common_libs.util.Summary;

/**
 * A labelled list of vehicles, one of which is selected (the first by default), with a toolbar
 * menu whose actions work on the selected vehicle.
 */
public class VehicleListView extends LinearLayout {
    private final Toolbar toolbar;
    private final RadioGroup vehicleGroup;
    private final TextView emptyView;
    /**
     * Parallel to the radio group: child i of vehicleGroup shows vehicles.get(i).
     */
    private final List<Vehicle> vehicles = new ArrayList<>();

    public VehicleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_vehicle_list, this, true);
        toolbar = findViewById(R.id.vehicle_list_toolbar);
        vehicleGroup = findViewById(R.id.vehicle_list_group);
        emptyView = findViewById(R.id.vehicle_list_empty);
    }

    public void inflateMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        // The old menu is cleared first so repeated calls do not stack menu items.
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void setLabel(String label) {
        toolbar.setTitle(label);
    }

    /** Null or empty clears the list. */
    public void setVehicles(List<Vehicle> vehicleList) {
        vehicles.clear();
        vehicleGroup.removeAllViews();
        if (vehicleList != null) {
            for (Vehicle vehicle : vehicleList) {
                // Null entries are skipped before a button is added, so the list and the buttons
                // stay aligned.
                if (vehicle == null) {
                    continue;
                }
                RadioButton button = new RadioButton(getContext());
                // The group checks buttons by id, so every button needs its own id.
                button.setId(View.generateViewId());
                button.setText(Summary.buildVehicleSummary(vehicle));
                vehicleGroup.addView(button);
                vehicles.add(vehicle);
            }
        }
        if (!vehicles.isEmpty()) {
            // The first vehicle is selected after each refill, even if another was selected
            // before.
            vehicleGroup.check(vehicleGroup.getChildAt(0).getId());
        }
        emptyView.setVisibility(vehicles.isEmpty() ? VISIBLE : GONE);
    }

    /** The selected vehicle, null when there is none. */
    public Vehicle getCurrentVehicle() {
        // When nothing is checked, the id is -1, no child matches and the method returns null.
        int checkedId = vehicleGroup.getCheckedRadioButtonId();
        for (int i = 0; i < vehicleGroup.getChildCount(); i++) {
            if (vehicleGroup.getChildAt(i).getId() == checkedId) {
                return vehicles.get(i);
            }
        }
        return null;
    }
}
