/*
 * Inflates an address line and a coordinates line and fills them from a Location, which it keeps
 * for getLocation. The address text comes from Summary.buildLocationSummary. The coordinates line
 * is shown only when both latitude and longitude are present and their text differs from the
 * address.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.Locale;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.util.Summary;

/** Shows a location's address and coordinates; null shows "Kein Ort". */
public class LocationView extends LinearLayout {
    private final TextView addressView;
    private final TextView coordinatesView;
    private Location location;

    public LocationView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.view_location, this, true);
        addressView = findViewById(R.id.tv_location_address);
        coordinatesView = findViewById(R.id.tv_location_coordinates);
        // Starts in the no-location state, with the coordinates line hidden.
        setLocation(null);
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
        if (location == null) {
            addressView.setText(R.string.tour_no_location);
            coordinatesView.setVisibility(GONE);
            return;
        }
        String address = Summary.buildLocationSummary(location);
        addressView.setText(address);
        // Locale.GERMANY uses a decimal comma: latitude 52.52 and longitude 13.405 become
        // "52,52000, 13,40500".
        String coordinates = location.getLatitude() != null && location.getLongitude() != null
                ? String.format(Locale.GERMANY, "%.5f, %.5f", location.getLatitude(), location.getLongitude()) : null;
        // Without an address the summary already is the coordinates.
        coordinatesView.setText(coordinates);
        // Hidden when either coordinate is missing, or when the text equals the address line so
        // the same text does not appear twice.
        coordinatesView.setVisibility(coordinates != null && !coordinates.equals(address) ? VISIBLE : GONE);
    }
}
