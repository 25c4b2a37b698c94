/*
 * Lets the user switch location tracking on and off, and shows the tracker's current status. The
 * switch starts from the stored tracking preference, and each change goes through
 * CargoApp.startStopTracking. If the user switches on without a location permission, the switch is
 * reset, a flag is set and the permission is requested; the permission result then turns tracking
 * on. Between onStart and onStop, a local broadcast receiver copies the status texts sent by
 * TrackerService into the status view. The code always sets the switch through setSwitch, which
 * detaches the listener, so only user taps reach it.
 */
package de.belsara.cargo.app.activities;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.material.switchmaterial.SwitchMaterial;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.CargoAppApiCompat;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.service.TrackerService;

/**
 * Shows the tracker's status and switches tracking on and off.
 */
public class TrackingSettingsActivity extends AppCompatActivity {
    /**
     * Request code that onRequestPermissionsResult checks to recognise the answer to this screen's
     * own location request; any other code is ignored there.
     */
    private static final int LOCATION_PERMISSION_REQUEST = 21;
    /**
     * Both permissions are requested together, but hasLocationPermission is satisfied when either
     * one is granted.
     */
    private static final String[] LOCATION_PERMISSIONS = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    private CargoApp cargoApp;
    private SwitchMaterial trackingSwitch;
    private TextView statusView;
    private TextView permissionMissingView;
    /** The user switched tracking on while the permission was missing. */
    private boolean startAfterPermission;

    /**
     * Registered only between onStart and onStop. The extra carries a string resource id; 0, which
     * is also the default when the extra is missing, leaves the status text unchanged.
     */
    private final BroadcastReceiver statusReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int resId = intent.getIntExtra(TrackerService.EXTRA_TRACKING_STATUS, 0);
            if (resId != 0) {
                statusView.setText(resId);
            }
        }
    };

    /**
     * Runs only for user taps, because setSwitch removes this listener while the code sets the
     * switch itself.
     */
    private final CompoundButton.OnCheckedChangeListener switchListener = (button, checked) -> {
        if (checked && !hasLocationPermission()) {
            // Tracking starts once the permission is granted.
            setSwitch(false);
            // The flag stays set until the next permission result, which reads and clears it
            // whatever the outcome.
            startAfterPermission = true;
            requestLocationPermission();
            return;
        }
        setTracking(checked);
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_tracking_settings);
        setTitle(R.string.tracking_settings_title);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        cargoApp = (CargoApp) getApplication();
        trackingSwitch = findViewById(R.id.switch_tracking);
        statusView = findViewById(R.id.tv_tracking_status);
        permissionMissingView = findViewById(R.id.tv_permission_missing);

        // The switch mirrors the stored preference. The status line shows a fixed text until the
        // tracker broadcasts its own status.
        boolean enabled = cargoApp.getBooleanPreference(CargoApp.Preferences.KEY_TRACKING_ENABLED, false);
        setSwitch(enabled);
        statusView.setText(enabled ? R.string.tracking_settings_enabled : R.string.not_tracking);

        // Asks on opening without setting startAfterPermission, so granting the permission here
        // does not by itself start tracking.
        if (!hasLocationPermission()) {
            requestLocationPermission();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        LocalBroadcastManager.getInstance(this)
                .registerReceiver(statusReceiver, new IntentFilter(TrackerService.STATUS_INTENT));
        // Checked again on every start, because the permission can be changed in the system
        // settings while this screen is hidden.
        permissionMissingView.setVisibility(hasLocationPermission() ? View.GONE : View.VISIBLE);
    }

    @Override
    protected void onStop() {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(statusReceiver);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != LOCATION_PERMISSION_REQUEST) {
            return;
        }
        // Reads the actual permission state rather than grantResults, so a grant of coarse
        // location alone also counts. An empty result from a cancelled dialog counts as denied
        // unless a permission was already held.
        boolean granted = hasLocationPermission();
        boolean start = startAfterPermission;
        // Cleared before acting, so that a later, unrelated permission result cannot start
        // tracking.
        startAfterPermission = false;
        permissionMissingView.setVisibility(granted ? View.GONE : View.VISIBLE);
        if (granted && start) {
            // Example: the user taps the switch without permission, so the switch is reset, the
            // flag is set and the request is shown; the user grants it, so the switch is turned on
            // here and tracking starts.
            setSwitch(true);
            setTracking(true);
        }
    }

    private void setTracking(boolean on) {
        cargoApp.startStopTracking(on);
        // Shows the connecting text until the tracker's status broadcasts replace it.
        statusView.setText(on ? R.string.connecting : R.string.not_tracking);
    }

    /** Sets the switch without triggering its listener. */
    private void setSwitch(boolean checked) {
        trackingSwitch.setOnCheckedChangeListener(null);
        trackingSwitch.setChecked(checked);
        trackingSwitch.setOnCheckedChangeListener(switchListener);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestLocationPermission() {
        // Below Android 6 (M), location permissions are granted at install, so
        // hasLocationPermission already returns true and no request is needed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            CargoAppApiCompat.requestPermissions(this, LOCATION_PERMISSIONS, LOCATION_PERMISSION_REQUEST);
        }
    }
}
