/*
 * Binds a RescueVehicle to two text views of a layout. initView looks the views up once, and bind
 * then writes the vehicle's name and plate into them, or for null a placeholder name with the
 * plate view hidden. bind records the model before checking the views, so a bind before initView
 * keeps the object but changes nothing on screen; read never changes the model.
 */
package de.belsara.common_libs.binder;

import android.view.View;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.RescueVehicle;
import de.belsara.common_libs.views.ModelView;

/** Shows a rescue vehicle's name and license plate in a view_rescue_vehicle layout. */
public class RescueVehicleBinder extends ModelView.Binder<RescueVehicle> {
    private TextView nameView;
    private TextView licensePlateView;

    @Override
    public void initView(View parentView) {
        nameView = parentView.findViewById(R.id.rescue_vehicle_name);
        licensePlateView = parentView.findViewById(R.id.rescue_vehicle_license_plate);
    }

    /** null shows "Kein Einsatzfahrzeug". */
    @Override
    public void bind(RescueVehicle model) {
        currentObject = model;
        if (nameView == null) {
            return;
        }
        if (model == null) {
            nameView.setText(R.string.dv_no_rescue_vehicle);
            licensePlateView.setText("");
            // GONE takes the empty plate view out of the layout so the placeholder name stands
            // alone; the non-null branch must set it VISIBLE again because the binder may be
            // reused.
            licensePlateView.setVisibility(View.GONE);
        } else {
            nameView.setText(model.getName());
            licensePlateView.setText(model.getLicensePlate());
            licensePlateView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void read(RescueVehicle model) {
        // nicht bearbeitbar
    }
}
