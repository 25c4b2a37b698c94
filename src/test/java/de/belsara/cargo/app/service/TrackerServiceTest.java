/*
 * Tests of how the app starts and stops TrackerService. Inputs are the tracking preference, the
 * operator's tracking mode, status and current order, power and order broadcasts, and the settings
 * switch; the service's location request and its filtering of fixes are tested too. The setup sets
 * the preference to TRACK, logs in and waits for a stop, so each test begins with tracking off.
 * expect() polls the application's started and stopped service queues and compares the newest
 * result, a track mode or "stop", with the wanted one.
 */
package de.belsara.cargo.app.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Looper;

import androidx.preference.PreferenceManager;

import com.google.android.gms.location.LocationRequest;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.TrackingSettingsActivity;
import de.belsara.common_libs.models.OperatorUser;

import java.time.Duration;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

public class TrackerServiceTest extends AppTestBase {
    /**
     * Newest service event seen by expect(); reset at each call.
     */
    private String last = "";

    @Before
    public void start() throws Exception {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking_mode", "TRACK").commit();
        login("fahrer");
        expect("stop");
    }

    private void operator(String mode, String status, Long order) throws Exception {
        background(() -> {
            // Reads operator 1 from the local database and writes it back with the new tracking
            // mode, status and order.
            OperatorUser u = app.getDatabase().operatorUserModel().find(1L);
            u.setTrackingMode(mode); u.setStatusId(status); u.setCurrentOrderId(order);
            app.getDatabase().operatorUserModel().insertOrReplace(u);
            return u;
        });
    }

    /** Waits until TrackerService is started (with that track mode) or stopped ("stop") next. */
    private void expect(String mode) throws Exception {
        last = "";
        idleUntil(() -> {
            Intent started = shadowOf(app).getNextStartedService();
            if (started != null && started.hasExtra(TrackerService.EXTRA_TRACK_MODE)) last = started.getStringExtra(TrackerService.EXTRA_TRACK_MODE);
            // Checked after the start in the same poll, so when both are queued, "stop" is the
            // value compared.
            if (shadowOf(app).getNextStoppedService() != null) last = "stop";
            return last.equals(mode);
        });
    }

    /** Charger state, the broadcast, the controller's 1 s delay. */
    private void broadcast(int plugged, String action) {
        // The sticky battery broadcast carries the plug state, sent before the action that makes
        // the controller re-check.
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_PLUGGED, plugged));
        app.sendBroadcast(new Intent(action));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    @Test
    public void updateTrackingTaskPicksModeFromPreferenceOperatorAndWorkflow() throws Exception {
        operator(null, "WO", null);
        // Each operator or preference change below is followed by the mode it must produce; for
        // example, TRACK_ON_ORDER gives TRACK with order 99 and stop without an order.
        expect("TRACK");
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("tracking_mode", "DONT_TRACK").commit();
        expect("stop");
        operator("TRACK_PRECISE", "WS", null);
        expect("TRACK_PRECISE");
        operator("TRACK", "WS", null);
        expect("stop");
        operator("TRACK_ON_ORDER", "WO", 99L);
        expect("TRACK");
        operator("TRACK_ON_ORDER", "WO", null);
        expect("stop");
        operator("DONT_TRACK", "WO", 2L);
        expect("TRACK");
        operator("TRACK", "WO", 1L);
        expect("stop");
    }

    @Test
    public void controllerFollowsPowerAndOrderBroadcasts() throws Exception {
        operator("TRACK_ON_CHARGING", "WO", null);
        expect("stop");
        broadcast(BatteryManager.BATTERY_PLUGGED_AC, Intent.ACTION_POWER_CONNECTED);
        expect("TRACK");
        broadcast(0, "de.belsara.action.ORDER_END");
        expect("stop");
    }

    @Test
    public void settingsSwitchStartsAndStopsTracking() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        TrackingSettingsActivity a = buildActivity(TrackingSettingsActivity.class).setup().get();
        a.findViewById(R.id.switch_tracking).performClick();
        expect("TRACK");
        assertTrue(app.getBooleanPreference("TRACKING_ENABLED", false));
        a.findViewById(R.id.switch_tracking).performClick();
        expect("stop");
    }

    @Test
    public void intervalAndFastestIntervalHaveTheirOwnPreferences() {
        app.getSharedPreferences("app_preferences", 0).edit().putLong(CargoApp.Preferences.KEY_LOCATION_REQUEST_INTERVAL, 30000)
                .putLong(CargoApp.Preferences.KEY_LOCATION_REQUEST_INTERVAL_FASTEST, 5000).commit();
        LocationRequest r = TrackerService.createLocationRequest(app, TrackerService.NORMAL_TRACK_MODE);
        assertEquals(30000, r.getInterval());
        assertEquals(5000, r.getFastestInterval());
    }

    private void fix(TrackerService s, double north, long seconds) {
        Location l = new Location("gps");
        // North is in metres, using 111195 m per degree of latitude, so 300 gives 50 + 0.0027
        // degrees.
        l.setLatitude(50 + north / 111195);
        l.setLongitude(8);
        // Fix time in milliseconds from the given seconds.
        l.setTime(seconds * 1000);
        s.onLocationChanged(l);
    }

    @Test
    public void serviceShowsNotificationAndPostsOnlyBetterFixes() throws Exception {
        operator(null, "WO", 2L);
        TrackerService.start(app, "TRACK");
        // Builds the service from the intent that start() queued and runs its start command.
        TrackerService s = Robolectric.buildService(TrackerService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1).get();
        assertEquals(app.getString(R.string.tracker_service_name),
                shadowOf(shadowOf(s).getLastForegroundNotification()).getContentTitle());
        fix(s, 0, 0);
        fix(s, 150, 60);
        fix(s, 300, 5);
        fix(s, 300, 20);
        fix(s, 300, 700);
        // Switches the running service to TRACK_PRECISE before the last two fixes.
        s.onStartCommand(new Intent().putExtra(TrackerService.EXTRA_TRACK_MODE, "TRACK_PRECISE"), 0, 2);
        fix(s, 350, 706);
        fix(s, 355, 712);
        idleUntil(() -> backend.objects("Tracking").size() == 4);
        // Extra time for any further post, which would then show up in the exact list below.
        Thread.sleep(300);
        // Each posted point must carry orderId 2. Latitudes are turned back into whole metres and
        // sorted, so only the fixes at 0, 300, 300 and 350 m may be posted.
        assertEquals("[0, 300, 300, 350]", backend.objects("Tracking").stream().peek(n -> assertEquals(2, n.get("orderId").asLong()))
                .map(n -> Math.round((n.get("geoLocation").get("latitude").asDouble() - 50) * 111195)).sorted().collect(Collectors.toList()).toString());
    }
}
