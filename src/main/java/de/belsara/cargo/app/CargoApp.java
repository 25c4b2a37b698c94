/*
 * Application subclass that ties the operator session to location tracking, background jobs and
 * notifications. startSession, and onCreate when the process starts already logged in, register a
 * broadcast receiver for power and order start/end events; onCreate also schedules the jobs.
 * stopSession undoes these before delegating to the base class. Server messages and preference
 * changes feed into TrackerService.UpdateTrackingTask or the local operator table, and
 * getNotificationType chooses how driver changes on an order are announced based on the current
 * operator.
 */
package de.belsara.cargo.app;

import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.preference.PreferenceManager;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.messaging.FirebaseMessaging;

import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.cargo.app.service.TrackerService;
import de.belsara.cargo.app.sync.AppSyncService;
import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.CODApi;
import de.belsara.common_libs.interfaces.Callback;
import de.belsara.common_libs.messaging.Action;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.notifications.Channels;
import de.belsara.common_libs.sync.JobSchedulerService;
import de.belsara.common_libs.util.NotificationHelper;

import java.util.Objects;
import java.util.concurrent.ExecutionException;

public class CargoApp extends CargoApplication {
    private static final String TAG = "CargoApp";
    private static final String APP_ID = "CargoApp";

    static {
        // Runs once when the class loads, before any activity exists, so every screen uses the
        // light theme regardless of the system night setting.
        AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
    }

    /**
     * Doubles as the registration flag: it is non-null exactly while the receiver is registered,
     * so register and unregister can be called repeatedly without double registration.
     */
    private TrackerService.TrackingController trackingReceiver;
    /**
     * Created lazily by getNotificationHelper and then reused for the rest of the application's
     * lifetime.
     */
    @Nullable
    private NotificationHelper notificationHelper;

    @Override
    public Class getMainActivityClass() {
        return MainActivity.class;
    }

    @Override
    protected void showApp() {
        // The token registration is started before the main screen opens; FLAG_ACTIVITY_NEW_TASK
        // is required because the activity is started from an Application context.
        AppSyncService.startActionRegisterToken(this);
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // A process restart after login does not pass through startSession, so the receiver and
        // jobs are restored here from the persisted login state.
        if (state.isLoggedIn()) {
            registerTrackingReceiver();
            scheduleJobs();
        }
    }

    @Override
    public void startSession(Callback callback) {
        super.startSession(callback);

        // If onCreate already registered the receiver, this call does nothing.
        registerTrackingReceiver();
    }

    @Override
    protected void stopSession() {
        // The receiver is removed first so power and order events no longer reach it; then
        // tracking is stopped (which also saves TRACKING_ENABLED as false), jobs are cancelled and
        // the token is deleted via CODApi, all before the base class ends the session.
        unregisterTrackingReceiver();
        startStopTracking(false);
        unscheduleJobs();
        CODApi.deleteToken(this);

        super.stopSession();
    }

    @Override
    public void onChanged(@Nullable OperatorUser user) {
        super.onChanged(user);

        // A null user means no operator is present, so tracking is refreshed only for a real
        // operator.
        if (user != null) {
            // refresh tracking for the changed user
            new TrackerService.UpdateTrackingTask(this).execute();
        }
    }

    @Override
    public void handleMessage(Action action) {
        super.handleMessage(action);

        if(action.type == Action.ActionType.OPERATOR_CHANGE_TRACKING_MODE) {
            // Cast through Number so any numeric payload type works, e.g. an Integer 42 becomes
            // 42L; requireNonNull throws if entityId is absent, while a missing trackingMode is
            // stored as null.
            Long entityId = ((Number) Objects.requireNonNull(action.cargo.get("entityId"))).longValue();
            String trackingMode = (String) action.cargo.get("trackingMode");

            // An operator that is not stored on this device is left alone.
            OperatorUser operator = getDatabase().operatorUserModel().find(entityId);
            if (operator != null) {
                operator.setTrackingMode(trackingMode);
                // The whole row is written back, so its other fields keep the values just read.
                getDatabase().operatorUserModel().insertOrReplace(operator);
            }
        }
    }


    @Override
    public NotificationHelper getNotificationHelper() {
        if (notificationHelper == null) {
            notificationHelper = new NotificationHelper(this);
        }
        return notificationHelper;
    }

    /**
     * Cancels and then schedules again so changed sync preferences, such as a new frequency or
     * network rule, are applied.
     */
    public void rescheduleJobs() {
        unscheduleJobs();
        scheduleJobs();
    }

    @Override
    protected void scheduleJobs() {
        super.scheduleJobs();
        JobInfo.Builder jobInfoBuilder;
        JobScheduler jobScheduler = (JobScheduler) getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // Without the system service nothing is scheduled here; whatever super.scheduleJobs did
        // stays in place.
        if (jobScheduler == null) {
            Log.e(TAG, "JobScheduler is null, abort!");
            return;
        }
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // File sync defaults to on; when it is turned off, this method schedules nothing for it.
        if (prefs.getBoolean("sync_files", true)) {
            jobInfoBuilder = new JobInfo.Builder(JobSchedulerService.JOB_SYNC_FILES, new ComponentName(this, JobSchedulerService.class));
            if (prefs.getBoolean("sync_files_only_unmetered", false)) {
                jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_UNMETERED);
            } else {
                jobInfoBuilder.setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY);
            }
            // The preference holds minutes as text: the default "10" gives 10 * 60 * 1000 = 600000
            // ms. A non-numeric value makes Integer.valueOf throw NumberFormatException.
            jobInfoBuilder.setPeriodic(Integer.valueOf(Objects.requireNonNull(prefs.getString("sync_frequency_files", "10"))) * 60 * 1000);
            jobScheduler.schedule(jobInfoBuilder.build());
        }
    }

    @Override
    protected void unscheduleJobs() {
        super.unscheduleJobs();
    }

    @Override
    public String getAppVersion() {
        return BuildConfig.VERSION_NAME;
    }

    @Override
    public NotificationHelper.NotificationType getNotificationType(Action action) {
        // Starts from the base-class choice and only overrides it for ORDER_CHANGE_DRIVER actions.
        NotificationHelper.NotificationType type = super.getNotificationType(action);

        // change driver notifications depend on the current operator
        if(action.type.equals(Action.ActionType.ORDER_CHANGE_DRIVER)) {
            Long adminId = getOperatorId();
            OperatorUser currentOperator = getDatabase().operatorUserModel().find(adminId);

            // An unknown operator or a dispatcher gets change_operator; a driver sees the order as
            // new if it now belongs to them and as deleted if it moved to someone else.
            if(currentOperator == null || currentOperator.isDispatcher()) {
                type = getNotificationType("change_operator");
            } else {
                String newOperator = String.valueOf(action.cargo.get("newOperator"));

                // Compared as text: for operator 7 and newOperator 7 the result is new_order; a
                // missing newOperator becomes the string "null" and falls through to delete_order.
                if(adminId.toString().equals(newOperator)) {
                    type = getNotificationType("new_order");
                } else {
                    type = getNotificationType("delete_order");
                }
            }
        }

        return type;
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

    }

    private void registerTrackingReceiver() {
        // Repeated calls from onCreate and startSession therefore register only one receiver.
        if(trackingReceiver == null) {
            // REGISTER FOR POWER AND ORDER START/END CHANGES
            final IntentFilter trackingStateFilter = new IntentFilter();
            trackingStateFilter.addAction(Intent.ACTION_POWER_CONNECTED);
            trackingStateFilter.addAction(Intent.ACTION_POWER_DISCONNECTED);
            trackingStateFilter.addAction("de.belsara.action.ORDER_START");
            trackingStateFilter.addAction("de.belsara.action.ORDER_END");

            trackingReceiver = new TrackerService.TrackingController();

            // version specific workarounds
            if (Build.VERSION.SDK_INT >=Build.VERSION_CODES.TIRAMISU) {
                // From Android 13 a runtime receiver must declare whether other apps may send to
                // it; RECEIVER_NOT_EXPORTED shuts out other apps' broadcasts while system power
                // broadcasts still arrive.
                CargoAppApiCompat.registerReceiver(this, trackingReceiver, trackingStateFilter, Context.RECEIVER_NOT_EXPORTED);
            } else {
               registerReceiver(trackingReceiver, trackingStateFilter);
            }
        }
    }

    private void unregisterTrackingReceiver() {
        if (trackingReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException if the receiver is not
                // registered; the error is only logged.
                try {
                    unregisterReceiver(trackingReceiver);
                } catch (Exception e) {
                    Log.e(TAG, "Could not unregister TrackingReceiver", e);
                }

            // Cleared even when unregistering failed, so the next registerTrackingReceiver builds
            // and registers a fresh receiver.
            trackingReceiver = null;
        }
    }

    public void startStopTracking(boolean start) {
        startStopTracking(start, null);
    }

    public void startStopTracking(boolean start, String reason) {
        // START/STOP SERVICE IF NEEDED
        if (start) {
            TrackerService.start(this, reason);
        } else {
            TrackerService.stop(this);
        }

        // Written after the service call in both directions, so it records the requested state,
        // not whether the service actually started.
        setPreference(CargoApp.Preferences.KEY_TRACKING_ENABLED, start);
    }

    @Override
    protected void initNotificationChannels() {
        super.initNotificationChannels();

        // An empty pattern is passed as the channel's vibration setting.
        long notificationVibration[] = {};

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            // Channels cannot be created without the service, so startup stops here with an
            // exception.
            throw new IllegalStateException("Can not access NotificationManager!");
        }

        // IMPORTANCE_NONE makes the tracking-service channel silent and hidden by default.
        notificationManager.createNotificationChannel(
                Channels.getNotificationChannel(
                        this,
                        "tracking_service",
                        de.belsara.common_libs.libs.R.string.notification_title_tracking_service,
                        de.belsara.common_libs.libs.R.string.notification_descr_tracking_service,
                        NotificationManager.IMPORTANCE_NONE,
                        "channel_group_general",
                        de.belsara.common_libs.libs.R.color.notification_color_tracking_service,
                        notificationVibration
                ));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only tracking_mode is handled; other keys are ignored, and this override does not call
        // the base implementation.
        switch (key) {
            case "tracking_mode":
                new TrackerService.UpdateTrackingTask(this).execute();
                break;
        }
    }

    @Override
    public String getAppInstanceId() {
        String token = null;
        try {
            // Tasks.await blocks the calling thread until the messaging token is available; on
            // failure or interruption the error is logged and the method returns null.
            Task<String> task = FirebaseMessaging.getInstance().getToken();
            return Tasks.await(task);
        } catch (ExecutionException | InterruptedException e) {
            Log.e(TAG, "Exception", e);
        }

        return token;
    }

    @Override
    public String getAppId() {
        return APP_ID;
    }


    /**
     * Keys for tracking-related preferences; KEY_TRACKING_ENABLED is the one written by
     * startStopTracking.
     */
    public static class Preferences {
        // BASIC TRACKING
        public static final String KEY_TRACKING_ENABLED = "TRACKING_ENABLED";
        public static final String KEY_LOCATION_REQUEST_INTERVAL = "LOCATION_REQUEST_INTERVAL";
        public static final String KEY_LOCATION_REQUEST_INTERVAL_FASTEST = "LOCATION_REQUEST_INTERVAL_FASTEST";
        public static final String KEY_LOCATION_REQUEST_MIN_DISTANCE = "LOCATION_MIN_DISTANCE";
    }
}
