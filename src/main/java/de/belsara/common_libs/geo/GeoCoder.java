/*
 * Builds a models.Location for the device in two steps. First come the coordinates: from the
 * application's last known location when Geo.isCurrentLocation accepts it, otherwise from the
 * fused provider's last location, awaited for at most three seconds. Then, if a platform geocoder
 * exists, street, zip and city are taken from one reverse-geocoding result. A failure in either
 * step is logged and weakens the result instead of throwing.
 */
package de.belsara.common_libs.geo;

import android.location.Address;
import android.location.Geocoder;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Tasks;

import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.util.Geo;

/** Determines the device position as a models.Location. Blocking: never call on the main thread. */
public class GeoCoder {
    private static final String TAG = "GeoCoder";
    /**
     * Upper bound on the blocking wait for the fused provider.
     */
    private static final long TIMEOUT_SECONDS = 3;

    public GeoCoder() {
    }

    /** The current position with its address when a geocoder is present, or null. */
    public Location getCurrentLocation(FragmentActivity activity) {
        if (activity == null) {
            return null;
        }
        Double lat = null;
        Double lon = null;
        GeoLocation last = ((CargoApplication) activity.getApplicationContext()).getLastKnownLocation();
        if (Geo.isCurrentLocation(last)) {
            lat = last.getLatitude();
            lon = last.getLongitude();
        } else {
            try {
                // Tasks.await blocks the calling thread and refuses to run on the main thread.
                android.location.Location fused = Tasks.await(
                        LocationServices.getFusedLocationProviderClient(activity).getLastLocation(),
                        TIMEOUT_SECONDS, TimeUnit.SECONDS);
                if (fused != null) {
                    lat = fused.getLatitude();
                    lon = fused.getLongitude();
                }
            } catch (Exception e) {
                // timeout, missing permission or no Play Services
                Log.w(TAG, "no fused location: " + e);
            }
        }
        // Without coordinates from either source the result is null, not an empty location.
        if (lat == null || lon == null) {
            return null;
        }
        Location location = new Location();
        location.setLatitude(lat);
        location.setLongitude(lon);
        if (Geocoder.isPresent()) {
            try {
                // German locale, and at most one result.
                List<Address> addresses = new Geocoder(activity, Locale.GERMANY).getFromLocation(lat, lon, 1);
                if (addresses != null && !addresses.isEmpty()) {
                    Address a = addresses.get(0);
                    String street = a.getThoroughfare();
                    // The house number is joined only when a street exists, so "Hauptstraße" and
                    // "12" give "Hauptstraße 12"; a lone number is dropped.
                    if (street != null && a.getSubThoroughfare() != null) {
                        street += " " + a.getSubThoroughfare();
                    }
                    location.setStreet(street);
                    location.setZip(a.getPostalCode());
                    location.setCity(a.getLocality());
                }
            } catch (Exception e) {
                // The location is still returned, with coordinates only.
                Log.w(TAG, "reverse geocoding failed: " + e);
            }
        }
        return location;
    }
}
