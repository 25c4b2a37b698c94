/*
 * Abstract base for the app's Application, owning the process-wide services and the operator
 * session. onCreate builds the state, database, executors, backend and data store, sets up
 * Firebase and the notification channels, and resumes observing the session when the state says
 * someone is logged in. startSession loads the data on a network thread and then, on the main
 * thread, either clears the session or starts observing it, schedules the jobs and shows the app.
 * stopSession undoes the observing, clears the session and opens the login. handleMessage handles
 * push messages: it may reload data and then posts a notification chosen from the action type's
 * name.
 */
package de.belsara.common_libs;

import android.app.Application;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.job.JobScheduler;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.type.TypeReference;
import com.google.firebase.FirebaseApp;

import java.io.IOException;
import java.util.Locale;
import java.util.Map;

import de.belsara.common_libs.activities.LoginActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.interfaces.Callback;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.messaging.Action;
import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.notifications.Channels;
import de.belsara.common_libs.state.AppState;
import de.belsara.common_libs.state.Events;
import de.belsara.common_libs.state.WorkflowManager;
import de.belsara.common_libs.sync.DataStore;
import de.belsara.common_libs.sync.JobSchedulerService;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.util.NotificationHelper;

/**
 * Base of the app's Application: session (login, data loading, logout), the shared services
 * (database, executors, backend, data store), preferences, push messages and notification
 * channels.
 */
public abstract class CargoApplication extends Application
        implements Observer<OperatorUser>, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "CargoApplication";
    /**
     * Name of the private preferences file behind getPreferences. It is separate from the default
     * preferences, which are watched while a session is observed.
     */
    private static final String PREFERENCES = "app_preferences";
    /**
     * Key under which the company properties are stored as a JSON string.
     */
    private static final String KEY_COMPANY_PROPERTIES = "COMPANY_PROPERTIES";

    /**
     * Paired by index with CHANNEL_GROUP_NAMES. initNotificationChannels walks both arrays
     * together, so they must keep the same length and order.
     */
    private static final String[] CHANNEL_GROUPS = {Channels.CHANNEL_GROUP_ORDER, Channels.CHANNEL_GROUP_ALARM,
            Channels.CHANNEL_GROUP_TOUR, Channels.CHANNEL_GROUP_TAN, Channels.CHANNEL_GROUP_MESSAGE, Channels.CHANNEL_GROUP_GENERAL};
    private static final int[] CHANNEL_GROUP_NAMES = {R.string.channel_group_order, R.string.channel_group_alarm,
            R.string.channel_group_tour, R.string.channel_group_tan, R.string.channel_group_message, R.string.channel_group_general};

    /**
     * Protected so that subclasses can read the session directly. It holds the login flag and the
     * operator id and is cleared on logout.
     */
    protected AppState state;
    private AppDatabase database;
    private AppExecutors appExecutors;
    private Backend backend;
    private DataStore dataStore;
    /**
     * Set by setLocation, and null until the first location arrives.
     */
    private GeoLocation lastKnownLocation;
    /**
     * Cached copy of the stored JSON. Null means it has not been read yet, no JSON is stored, or
     * the stored JSON could not be parsed.
     */
    private Map<String, Object> companyProperties;
    /**
     * Non-null only while the session is observed; stopSession uses it to remove this application
     * as observer.
     */
    private LiveData<OperatorUser> operator;

    @SuppressWarnings("rawtypes")
    public abstract Class getMainActivityClass();

    /** Opens the app's main screen after the session has started. */
    protected abstract void showApp();

    public abstract NotificationHelper getNotificationHelper();

    /** The push token of this installation, null when there is none. Blocking. */
    public abstract String getAppInstanceId();

    public abstract String getAppId();

    /** Schedules the jobs anew after their settings changed (called by the settings screen). */
    public abstract void rescheduleJobs();

    @Override
    public void onCreate() {
        super.onCreate();
        Events.setPackageName(getPackageName());
        state = new AppState(this);
        database = AppDatabase.create(this);
        appExecutors = new AppExecutors();
        backend = new Backend(this);
        dataStore = new DataStore(this);
        // Firebase is initialised only when no Firebase app exists yet. A RuntimeException is only
        // logged as a warning, so the app still starts without it.
        try {
            if (FirebaseApp.getApps(this).isEmpty()) {
                FirebaseApp.initializeApp(this);
            }
        } catch (RuntimeException e) {
            Log.w(TAG, "Firebase not available", e);
        }
        // Runs on every process start; creating a channel or group that already exists does not
        // create a duplicate.
        initNotificationChannels();
        // A session that outlived the process is observed again here; a fresh login does this in
        // startSession instead.
        if (state.isLoggedIn()) {
            observeSession();
        }
    }

    // ---- session ----

    public AppState getState() {
        return state;
    }

    public Long getOperatorId() {
        return state.getOperatorId();
    }

    /** Opens the login screen as a new task. */
    public void login() {
        // CLEAR_TASK together with NEW_TASK removes every activity of the task, so Back cannot
        // return to the logged-in screens. NEW_TASK is also needed because an Application context
        // starts the activity.
        startActivity(new Intent(this, LoginActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
    }

    /**
     * Starts the session of the operator whose token and id are in {@link #state}: loads the data
     * from the backend, then observes the operator, schedules the jobs and shows the app. The
     * callback gets the outcome on the main thread; on failure the session is cleared.
     */
    public void startSession(Callback callback) {
        // The load blocks, so it runs on the network pool. Its outcome is handed back through
        // mainThread, so the callback and showApp run on the UI thread.
        appExecutors.networkIO().execute(() -> {
            String error = null;
            try {
                SyncService.initResources(this);
            } catch (Backend.BackendException e) {
                Log.e(TAG, "Loading the data failed: " + e.getCode() + " " + e.getStatusMessage(), e);
                // The backend's status message is preferred. Without one, the text is built from
                // the code; for example, code 500 gives "Fehler 500".
                error = e.getStatusMessage() != null ? e.getStatusMessage() : "Fehler " + e.getCode();
            }
            // Copied into a final local, because the lambda below can only capture effectively
            // final values.
            final String failure = error;
            appExecutors.mainThread().execute(() -> {
                if (failure != null) {
                    // Clearing happens before the callback, so no half-loaded session is left when
                    // the caller shows the error.
                    clearSession();
                    callback.onDone(false, failure);
                    return;
                }
                // Order of steps: observing, then the jobs, then the app screen, with the callback
                // last, so the main screen opens with the session already in place.
                observeSession();
                scheduleJobs();
                showApp();
                callback.onDone(true, null);
            });
        });
    }

    public void logout() {
        // Does nothing when no one is logged in, so a repeated LOGOUT message does not open the
        // login screen a second time.
        if (state.isLoggedIn()) {
            stopSession();
        }
    }

    /** Ends the session: stops observing, deletes the session and the user's data, shows the login. */
    protected void stopSession() {
        // Null when the session was never observed in this process; then there is no observer to
        // remove.
        if (operator != null) {
            operator.removeObserver(this);
            operator = null;
        }
        // Unregistering is harmless even when this listener was never registered.
        PreferenceManager.getDefaultSharedPreferences(this).unregisterOnSharedPreferenceChangeListener(this);
        clearSession();
        login();
    }

    private void observeSession() {
        // The LiveData is kept so that it can be detached later. observeForever ties it to no
        // lifecycle, so only stopSession ends the observing.
        operator = database.operatorUserModel().findAsync(state.getOperatorId());
        operator.observeForever(this);
        // Default-preference changes reach this application only while the session is observed.
        PreferenceManager.getDefaultSharedPreferences(this).registerOnSharedPreferenceChangeListener(this);
    }

    private void clearSession() {
        // Memory and preferences are cleared in place, but the tables are emptied later on the
        // disk thread, so they can still hold the old data briefly after this returns.
        state.clear();
        companyProperties = null;
        getPreferences().edit().remove(KEY_COMPANY_PROPERTIES).apply();
        WorkflowManager.getInstance().clearCache();
        appExecutors.diskIO().execute(database::clearAllTables);
    }

    /** The observed operator changed (null when it is gone). */
    @Override
    public void onChanged(@Nullable OperatorUser user) {
        Log.d(TAG, "Operator changed: " + (user == null ? null : user.getId()));
    }

    // ---- services ----

    public AppDatabase getDatabase() {
        return database;
    }

    public AppExecutors getAppExecutors() {
        return appExecutors;
    }

    public Backend getBackend() {
        return backend;
    }

    public DataStore getDataStore() {
        return dataStore;
    }

    public String getAppVersion() {
        try {
            // Returns null if the app's own package cannot be found; that case is handled only by
            // the catch.
            return getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public GeoLocation getLastKnownLocation() {
        return lastKnownLocation;
    }

    public void setLocation(android.location.Location location) {
        lastKnownLocation = GeoLocation.fromLocation(location);
    }

    /** The company's properties (GET Self/company), null before they were loaded. */
    public Map<String, Object> getCompanyProperties() {
        // Loaded once from the preferences. If the JSON cannot be read, the error is logged and
        // null is returned, so the next call tries again.
        if (companyProperties == null) {
            String json = getPreferences().getString(KEY_COMPANY_PROPERTIES, null);
            if (json != null) {
                try {
                    companyProperties = Backend.getObjectMapper().readValue(json, new TypeReference<Map<String, Object>>() {});
                } catch (IOException e) {
                    Log.e(TAG, "Unreadable company properties", e);
                }
            }
        }
        return companyProperties;
    }

    public void setCompanyProperties(Map<String, Object> properties) {
        // The in-memory value is set even if serialising fails below. In that case it lasts only
        // until the process ends and is not restored after a restart.
        companyProperties = properties;
        try {
            getPreferences().edit()
                    .putString(KEY_COMPANY_PROPERTIES, Backend.getObjectMapper().writeValueAsString(properties)).apply();
        } catch (IOException e) {
            Log.e(TAG, "Company properties not stored", e);
        }
    }

    // ---- preferences ("app_preferences") ----

    private SharedPreferences getPreferences() {
        return getSharedPreferences(PREFERENCES, MODE_PRIVATE);
    }

    public void setPreference(String key, boolean value) {
        getPreferences().edit().putBoolean(key, value).apply();
    }

    public boolean getBooleanPreference(String key, boolean defValue) {
        return getPreferences().getBoolean(key, defValue);
    }

    public long getLongPreference(String key, long defValue) {
        return getPreferences().getLong(key, defValue);
    }

    public float getFloatPreference(String key, float defValue) {
        return getPreferences().getFloat(key, defValue);
    }

    // ---- jobs ----

    protected void scheduleJobs() {
    }

    /** Cancels the status log upload (11) and the file sync (12). */
    protected void unscheduleJobs() {
        // getSystemService can return null, and then no job is cancelled.
        JobScheduler jobScheduler = (JobScheduler) getSystemService(JOB_SCHEDULER_SERVICE);
        if (jobScheduler != null) {
            jobScheduler.cancel(JobSchedulerService.JOB_SYNC_ACTION);
            jobScheduler.cancel(JobSchedulerService.JOB_SYNC_FILES);
        }
    }

    // ---- push messages and notifications ----

    /**
     * Handles a push message: LOGOUT ends the session, the other data messages reload the data;
     * then a notification of {@link #getNotificationType(Action)} is shown (none for null).
     * Blocking: call it off the main thread.
     */
    public void handleMessage(Action action) {
        switch (action.type) {
            case LOGOUT:
                // Posted to the main thread because handleMessage runs off it, while logout
                // removes a LiveData observer and starts an activity.
                appExecutors.mainThread().execute(this::logout);
                break;
            // These three types trigger no reload; they go straight to the notification step.
            case OPERATOR_CHANGE_TRACKING_MODE:
            case NEW_TAN:
            case NEW_TAN_ERROR:
                break;
            default:
                // Every other type reloads all data synchronously. A failure is only logged, and
                // the notification is still shown.
                try {
                    SyncService.initResources(this);
                } catch (Backend.BackendException e) {
                    Log.e(TAG, "Reload after " + action.type + " failed: " + e.getStatusMessage(), e);
                }
        }
        NotificationHelper.NotificationType type = getNotificationType(action);
        if (type != null) {
            // The notification text is the cargo's "text" entry converted to a string. A missing
            // cargo or entry gives a null text.
            Object text = action.cargo == null ? null : action.cargo.get("text");
            getNotificationHelper().notify(type, getString(type.getNameRes()), text == null ? null : text.toString());
        }
    }

    /** The notification type of the channel named like the action type, or null (no notification). */
    public NotificationHelper.NotificationType getNotificationType(Action action) {
        // The channel id is the enum name in lower case with Locale.ROOT, so NEW_TAN maps to
        // "new_tan" whatever the device language.
        return action.type == null ? null : getNotificationType(action.type.name().toLowerCase(Locale.ROOT));
    }

    public NotificationHelper.NotificationType getNotificationType(String channelId) {
        return NotificationHelper.NotificationType.forChannel(channelId);
    }

    /** Creates the channel groups and one channel per notification type. */
    protected void initNotificationChannels() {
        NotificationManager manager = getSystemService(NotificationManager.class);
        // The groups are created before the channels, which refer to them by group id.
        for (int i = 0; i < CHANNEL_GROUPS.length; i++) {
            manager.createNotificationChannelGroup(new NotificationChannelGroup(CHANNEL_GROUPS[i], getString(CHANNEL_GROUP_NAMES[i])));
        }
        for (NotificationHelper.NotificationType type : NotificationHelper.NotificationType.values()) {
            manager.createNotificationChannel(Channels.getNotificationChannel(this, type.getChannelId(), type.getNameRes(),
                    type.getNameRes(), type.getImportance(), type.getGroupId(), Color.BLUE, new long[0]));
        }
    }
}
