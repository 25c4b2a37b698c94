/*
 * Tests CargoApp's session side effects against the test backend from AppTestBase. The first test
 * covers how login turns preferences into a file sync job and notification channels, and what
 * logout stops. The second covers how ORDER_CHANGE_DRIVER pushes turn into notifications across
 * two logins.
 */
package de.belsara.cargo.app;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;

import androidx.preference.PreferenceManager;

import de.belsara.cargo.app.service.TrackerService;
import de.belsara.common_libs.activities.SettingsActivity;
import de.belsara.common_libs.messaging.Action;

import java.util.concurrent.CompletableFuture;
import java.util.stream.Collectors;

import org.junit.Test;

public class CargoAppTest extends AppTestBase {

    @Test
    public void sessionSchedulesFileSyncFromPreferencesAndLogoutStopsTracking() throws Exception {
        // Sync every 30 minutes, only on unmetered networks. The job with id 12 must then have an
        // interval of 30 * 60 * 1000 = 1 800 000 ms.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("sync_frequency_files", "30")
                .putBoolean("sync_files_only_unmetered", true).commit();
        login("fahrer");
        JobScheduler jobs = app.getSystemService(JobScheduler.class);
        JobInfo job = jobs.getPendingJob(12);
        assertEquals(30 * 60 * 1000, job.getIntervalMillis());
        assertEquals(JobInfo.NETWORK_TYPE_UNMETERED, job.getNetworkType());
        NotificationManager nm = app.getSystemService(NotificationManager.class);
        assertNotNull(nm.getNotificationChannel("tracking_service"));
        assertNotNull(nm.getNotificationChannel("new_order"));
        // The settings screen is open while sync_files is switched off, and the pending job must
        // be gone after that.
        buildActivity(SettingsActivity.class).setup();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("sync_files", false).commit();
        assertNull(jobs.getPendingJob(12));
        // Tracking is switched on before logout, so the test can check that logout stops
        // TrackerService and stores false for the tracking preference.
        app.startStopTracking(true);
        app.logout();
        assertEquals(TrackerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        assertFalse(app.getBooleanPreference(CargoApp.Preferences.KEY_TRACKING_ENABLED, true));
    }

    /**
     * Builds a driver-change push naming the new operator and handles it off the main thread, the
     * way the app handles incoming messages.
     */
    private void push(int newOperator) throws Exception {
        Action a = new Action();
        a.type = Action.ActionType.ORDER_CHANGE_DRIVER;
        a.cargo.put("newOperator", newOperator);
        background(() -> { app.handleMessage(a); return null; });
    }

    @Test
    public void orderChangeDriverNotifiesNewDeleteOrChangeOperator() throws Exception {
        login("fahrer");
        push(1);
        push(2);
        app.logout();
        // Waits for an empty task on the disk executor, so that disk work queued ahead of it by
        // logout gets its turn before the next login.
        CompletableFuture.runAsync(() -> {}, app.getAppExecutors().diskIO()).get();
        login("dispo");
        push(1);
        // The three pushes, in order, must produce exactly these three notification channels.
        assertEquals("[new_order, delete_order, change_operator]", shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().stream().map(Notification::getChannelId).collect(Collectors.toList()).toString());
    }
}
