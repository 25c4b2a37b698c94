/*
 * Runs a foreground service that requests fused location updates from Google Play services and
 * keeps only the locations that moved far enough and long enough, or that are long overdue. It
 * posts each kept location as a tracking record to the backend on a network thread. A start Intent
 * carries a track-mode name that selects the normal or the precise timing profile, and a change of
 * mode re-registers the location request. Status changes are shown in the ongoing notification and
 * broadcast locally. UpdateTrackingTask uses the operator, stored preferences, the current order's
 * workflow node and the charging state to decide whether the service runs and in which mode, and
 * TrackingController launches that task whenever it receives a broadcast.
 */
package de.belsara.cargo.app.service;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import de.belsara.cargo.app.CargoApp;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.GeoLocation;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.TrackingNode;
import de.belsara.common_libs.models.enums.OperatorStatus;
import de.belsara.common_libs.state.WorkflowManager;
import de.belsara.common_libs.state.graph.WorkflowGraph;
import de.belsara.common_libs.state.graph.WorkflowNode;
import de.belsara.common_libs.util.StringUtil;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Implementation of the Tracker Service.
 * Retrieves the Location and sends it to the backend
 */
public class TrackerService extends Service implements LocationListener {
    private final static String TAG = "TrackerService";

    /**
     * The same id is used by startForeground, by every status update and by the cancel in
     * onDestroy, so they all address one notification.
     */
    private static final int FOREGROUND_SERVICE_ID = 112;

    /**
     * Action of the local broadcast sent on every status change; EXTRA_TRACKING_STATUS carries the
     * string resource id of the message.
     */
    public static final String STATUS_INTENT = "status";
    public static final String EXTRA_TRACKING_STATUS = "tracking_status";
    public static final String EXTRA_TRACK_MODE = "track_mode";

    private GoogleApiClient googleApiClient;

    private CargoApp cargoApp;

    private NotificationManager notificationManager;
    private Notification.Builder notificationBuilder;

    private PowerManager.WakeLock wakeLock;

    private ObjectMapper objectMapper;

    // Last Location persisted
    private Location lastPersistedLocation;

    /**
     * Checked by identity against the two shared profile instances in onStartCommand and
     * startLocationTracking, so it is only ever set to one of them.
     */
    private ITrackMode trackMode;

    private static final String TRACK_MODE_NORMAL = "TRACK";
    private static final String TRACK_MODE_PRECISE = "TRACK_PRECISE";

    public static final ITrackMode NORMAL_TRACK_MODE = new NormalTrackMode();
    public static final ITrackMode PRECISE_TRACK_MODE = new PreciseTrackMode();

    /**
     * Names that UpdateTrackingTask accepts from preferences, from the operator or from a workflow
     * node. Only the first two select a profile in onStartCommand; the other three only decide
     * whether the service runs.
     */
    public static final List<String> VALID_TRACK_MODES = new ArrayList<String>() {{
        add(TRACK_MODE_NORMAL);
        add(TRACK_MODE_PRECISE);
        add("TRACK_ON_CHARGING");
        add("TRACK_ON_ORDER");
        add("DONT_TRACK");
    }};

    /**
     * Starts the Service if not started already
     *
     * @param context the context to use
     */
    public static void start(Context context) {
        start(context, null);
    }

    /**
     * Starts the Service if not started already
     *
     * @param context   the context to use
     * @param trackMode the mode to track with
     */

    public static void start(Context context, String trackMode) {
        final Intent intent = new Intent(context, TrackerService.class);

        // Set track mode to normal if not set
        if (StringUtil.isBlank(trackMode)) {
            // A blank mode becomes TRACK, so every start Intent carries a mode name.
            trackMode = TRACK_MODE_NORMAL;
        }

        intent.putExtra(EXTRA_TRACK_MODE, trackMode);

        // it is needed to call startForegroundService(...) from Android 26 onwards
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A service started this way must call startForeground soon, which onCreate does
            // through buildNotification.
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
    }

    /**
     * Stops the Service
     *
     * @param context the context to use
     */
    public static void stop(Context context) {
        context.stopService(new Intent(context, TrackerService.class));
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            String trackMode = intent.getStringExtra(EXTRA_TRACK_MODE);

            Log.i(TAG, "TrackerService:onStartCommand: " + trackMode);
            if (StringUtil.isNotBlank(trackMode)) {
                ITrackMode newTrackMode = null;

                // Only TRACK and TRACK_PRECISE select a profile; any other name leaves
                // newTrackMode null and the current mode unchanged.
                switch (trackMode) {
                    case TRACK_MODE_NORMAL:
                        newTrackMode = NORMAL_TRACK_MODE;
                        break;
                    case TRACK_MODE_PRECISE:
                        newTrackMode = PRECISE_TRACK_MODE;
                        break;
                }

                // Re-registering only on a real change keeps a repeated start with the same mode
                // from resetting the location request and the wake lock.
                if (newTrackMode != null && newTrackMode != this.trackMode) {
                    updateTrackMode(newTrackMode);
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Used only in case of bound services.
        return null;
    }

    /**
     * Initialization of the TrackerService
     * Sets up the notification and starts the location tracking
     */
    @Override
    public void onCreate() {
        super.onCreate();
        Log.i(TAG, "onCreate");
        cargoApp = (CargoApp) getApplication();
        objectMapper = Backend.getObjectMapper();
        lastPersistedLocation = null;
        // Every new instance starts in normal mode; a precise start Intent switches it in
        // onStartCommand, which runs after onCreate.
        trackMode = NORMAL_TRACK_MODE;

        // The builder must exist before setStatusMessage, which edits it and reposts the
        // notification.
        buildNotification();
        setStatusMessage(R.string.connecting);

        // On this first call this only builds the client and starts connecting; updates are
        // requested once onConnected calls back.
        startLocationTracking();
    }

    /**
     * Cleanup all references
     */
    @Override
    public void onDestroy() {
        Log.i(TAG, "onDestroy");

        setStatusMessage(R.string.not_tracking);
        notificationManager.cancel(FOREGROUND_SERVICE_ID);

        // Updates are removed only while connected, since the fused API needs a connected client;
        // the disconnect check also covers a client that is still connecting.
        if (googleApiClient != null) {
            if (googleApiClient.isConnected()) {
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
            }
            // Disconnect!
            if (googleApiClient.isConnected() || googleApiClient.isConnecting()) {
                googleApiClient.disconnect();
            }
        }
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
        super.onDestroy();
    }

    /**
     * Prepare LocationServices in order to Track the Location
     */
    private void startLocationTracking() {
        Log.i(TAG, "connection GoogleApiClient");

        // Called twice on a normal start: first to build and connect the client, then from
        // onConnected, when it takes the branch that registers for updates. A call from
        // updateTrackMode while connected re-registers at once.
        if (googleApiClient == null) {
            googleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(connectionCallbacks)
                    .addApi(LocationServices.API)
                    .build();

            googleApiClient.connect();
        } else {
            if (!googleApiClient.isConnected()) {
                googleApiClient.connect();
            } else {

                final LocationRequest locationRequest = createLocationRequest(cargoApp, trackMode);

                // With neither fine nor coarse location granted it returns without requesting
                // updates, and the notification keeps its earlier message.
                if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_DENIED
                        && ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED) {
                    return;
                }

                // Removing first makes a repeated call, such as after a mode change, replace the
                // old request instead of adding a second listener.
                LocationServices.FusedLocationApi.removeLocationUpdates(googleApiClient, this);
                LocationServices.FusedLocationApi.requestLocationUpdates(googleApiClient, locationRequest, this);

                if (trackMode == PRECISE_TRACK_MODE) {
                    setStatusMessage(R.string.tracking_precise, R.drawable.ic_map_128px);
                } else {
                    setStatusMessage(R.string.tracking);
                }

                // Release a lock held from an earlier start before taking a new one
                if (wakeLock != null && wakeLock.isHeld()) {
                    wakeLock.release();
                }

                PowerManager powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE);
                // A partial wake lock keeps the CPU running with the screen off so updates keep
                // arriving; it is held until the next re-registration or onDestroy.
                wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "carry:MyWakelockTag");
                //Acquire the lock
                wakeLock.acquire();
            }
        }
    }

    /**
     * Build a new LocationRequest
     *
     * @param cargoApp  the CargoApp
     * @param trackMode the TrackMode to use
     * @return a new request
     */
    public static LocationRequest createLocationRequest(CargoApp cargoApp, ITrackMode trackMode) {
        // Times are milliseconds. A stored LOCATION_REQUEST_INTERVAL overrides the interval and a
        // stored LOCATION_REQUEST_INTERVAL_FASTEST the fastest interval. Otherwise normal mode asks
        // for 20000 ms with updates at most every 10000 ms.
        LocationRequest locationRequest = new LocationRequest();
        // Every mode asks for high accuracy; only the intervals differ between modes.
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        locationRequest.setInterval(cargoApp.getLongPreference("LOCATION_REQUEST_INTERVAL", trackMode.getInterval()));
        locationRequest.setFastestInterval(cargoApp.getLongPreference(CargoApp.Preferences.KEY_LOCATION_REQUEST_INTERVAL_FASTEST, trackMode.getMinTime()));
        return locationRequest;
    }

    /**
     * Callback method that gets called if the Client connected
     */
    private GoogleApiClient.ConnectionCallbacks connectionCallbacks =
            new GoogleApiClient.ConnectionCallbacks() {
                /**
                 * Called on initial Connect
                 * @param connectionHint Optional if called with result intent
                 */
                @Override
                public void onConnected(@Nullable Bundle connectionHint) {
                    Log.i(TAG, "GoogleApiClient connected!");
                    // Re-enters startLocationTracking, which now finds the client connected and
                    // registers for updates.
                    startLocationTracking();
                }

                @Override
                public void onConnectionSuspended(int cause) {
                    // Only the message changes; nothing here reconnects the client.
                    setStatusMessage(R.string.tracking_suspended);
                }
            };

    /**
     * Fired if the Location got changed
     *
     * @param location the new location
     */
    @Override
    public void onLocationChanged(final Location location) {
        // A rejected update leaves lastPersistedLocation unchanged, so the next update is still
        // compared with the last kept location.
        if (isBetterLocation(location)) {

            // Set before the upload, so the filter moves on even if the network call later fails.
            lastPersistedLocation = location;
            cargoApp.setLocation(location);
            // The upload blocks on database and HTTP calls, so it runs on the network executor and
            // not on the location callback thread.
            cargoApp.getAppExecutors().networkIO().execute(() -> persistLocation(location));
        }
    }

    private void updateTrackMode(@NonNull ITrackMode trackMode) {
        this.trackMode = trackMode;
        startLocationTracking();
    }

    /**
     * Checks if the new location is good enough to keep it
     *
     * @param location the new location
     * @return true if its good enough
     */
    private boolean isBetterLocation(Location location) {
        // The first location after each service start is always kept.
        if (lastPersistedLocation == null) {
            return true;
        }

        float distance = lastPersistedLocation.distanceTo(location);

        float minDistance = cargoApp.getFloatPreference("LOCATION_MIN_DISTANCE", trackMode.getMinDistance());
        long minTime = cargoApp.getLongPreference("LOCATION_REQUEST_INTERVAL", trackMode.getMinTime());
        // Uses the locations' own timestamps, not the time they arrived.
        long elapsedTime = location.getTime() - lastPersistedLocation.getTime();

        // Example with normal defaults and no stored overrides: 250 m after 15000 ms is kept (250
        // > 200 and 15000 > 10000), 50 m after 15000 ms is dropped, and 50 m after 601000 ms is
        // kept because it exceeds the 600000 ms maximum. Stored LOCATION_MIN_DISTANCE and
        // LOCATION_REQUEST_INTERVAL values replace the first two thresholds, while the maximum
        // always comes from the mode.
        return (distance > minDistance && elapsedTime > minTime) || elapsedTime > trackMode.getMaxTime();
    }

    /**
     * Creates the notification for the foreground service
     */
    private void buildNotification() {
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        int flags;

        // FLAG_IMMUTABLE exists only from API 23, so older versions use FLAG_UPDATE_CURRENT alone.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE;
        } else {
            flags = PendingIntent.FLAG_UPDATE_CURRENT;
        }

        // Tapping the notification opens MainActivity.
        PendingIntent mainIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class), flags);

        notificationBuilder = new Notification.Builder(this)
                .setSmallIcon(R.drawable.ic_menu_compass)
                .setColor(getResources().getColor(R.color.colorPrimary))
                .setContentTitle(getString(R.string.tracker_service_name))
                .setOngoing(true)
                .setContentIntent(mainIntent);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notification Channels are needed for Android 8+
            notificationBuilder.setChannelId("tracking_service");
        }

        // Moves the service into the foreground with the first notification; later status messages
        // repost under the same id.
        startForeground(FOREGROUND_SERVICE_ID, notificationBuilder.build());
    }

    /**
     * Shows a simple Status Message within the Notification
     *
     * @param resId the String-Resource-Id.
     */
    private void setStatusMessage(int resId) {
        setStatusMessage(resId, R.drawable.ic_menu_compass);
    }

    /**
     * Shows a simple Status Message within the Notification
     *
     * @param resId     the String-Resource-Id.
     * @param imageResId the icon to show if it is needed.
     */
    private void setStatusMessage(int resId, int imageResId) {
        // Edits the one shared builder, so each message replaces the previous text and icon.
        notificationBuilder.setContentText(getString(resId));
        notificationBuilder.setSmallIcon(imageResId);
        notificationManager.notify(FOREGROUND_SERVICE_ID, notificationBuilder.build());

        final Intent statusIntent = new Intent(STATUS_INTENT);
        // Receivers get the resource id, not the resolved text.
        statusIntent.putExtra(EXTRA_TRACKING_STATUS, resId);
        LocalBroadcastManager.getInstance(this).sendBroadcast(statusIntent);
    }

    /**
     * Sends the given location to the backend
     *
     * @param location The Location
     */
    private void persistLocation(final Location location) {
        // Init Backend
        final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
        final OkHttpClient httpClient = cargoApp.getBackend().getHttpClient();

        // Get operator
        final AppDatabase db = cargoApp.getDatabase();
        // This runs on the network executor, so the blocking database lookup is allowed here;
        // without a stored operator nothing is sent.
        final OperatorUser operator = db.operatorUserModel().find(cargoApp.getOperatorId());
        if (operator == null) {
            Log.e(TAG, "OperatorUser is null");
            return;
        }

        // Create Tracking
        TrackingNode trackingNode = new TrackingNode();
        trackingNode.setCompanyId(operator.getCompanyId());
        trackingNode.setUserId(operator.getUser().getId());
        // The order id is copied as stored and may be null, a case UpdateTrackingTask also allows.
        trackingNode.setOrderId(operator.getCurrentOrderId());
        trackingNode.setOperatorId(operator.getId());
        trackingNode.setGeoLocation(GeoLocation.fromLocation(location));

        // Convert Tracking into ByteArray
        final RequestBody requestBody;

        try {
            final byte[] jsonBytes = objectMapper.writeValueAsBytes(trackingNode);
            requestBody = RequestBody.create(JSON, jsonBytes);
        } catch (JsonProcessingException jpe) {
            // A serialization failure drops this location, and since it is already stored as
            // lastPersistedLocation it is not sent again.
            Log.e(TAG, "JsonProcessingException", jpe);
            return;
        }

        // The endpoint is the configured API base URL with Tracking appended.
        final String url = Backend.getApiUrl(cargoApp) + "Tracking";

        final Request.Builder requestBuilder = new Request.Builder();
        requestBuilder.url(url);
        requestBuilder.post(requestBody);
        final Request request = requestBuilder.build();

        // Executes synchronously on this worker thread, and try-with-resources closes the
        // response. Unsuccessful replies and IO errors are only logged and never retried.
        try (Response response = httpClient.newCall(request).execute()) {
            if (!response.isSuccessful()) {
                Log.e(TAG, String.format("HTTP Error: %d %s", response.code(), response.message()));
            }
        } catch (IOException ioe) {
            Log.e(TAG, "Server Error:", ioe);
        }
    }

    /**
     * A task which starts or stops the tracking service as needed
     */
    public static class UpdateTrackingTask extends AsyncTask<Void, Void, Void> {

        /**
         * The weak reference keeps the application from being held by a queued task; if it is
         * gone, doInBackground returns early.
         */
        private WeakReference<CargoApp> cargoAppReference;

        public UpdateTrackingTask(CargoApp app) {
            this.cargoAppReference = new WeakReference<>(app);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            Log.i(TAG, "updateTrackingTask");

            final CargoApp cargoApp = cargoAppReference.get();
            if (cargoApp == null) {
                Log.e(TAG, "CargoApp died...");
                return null;
            }

            final AppDatabase db = cargoApp.getDatabase();
            final OperatorUser operator = db.operatorUserModel().find(cargoApp.getOperatorId());
            if (operator == null) {
                Log.e(TAG, "Op not available...");
                // Without an operator record tracking is stopped.
                stopTracking(cargoApp);
                return null;
            }

            boolean isConnected = isConnected(cargoApp);
            // Counts as on duty only when the operator status is WO or WB.
            boolean onDuty = operator.getStatusId().equals(OperatorStatus.WO.toString()) || operator.getStatusId().equals(OperatorStatus.WB.toString());
            Long currentOrderId = operator.getCurrentOrderId();
            boolean hasOrder = currentOrderId != null;

            // Get global operator trackmode
            final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(cargoApp);
            // Sources of the mode, from lowest to highest priority: the stored tracking_mode
            // preference (DONT_TRACK if absent or unknown), the operator's own mode, then the mode
            // of the current order's workflow node. A later source replaces an earlier one only
            // when it names a valid mode.
            String trackMode = prefs.getString("tracking_mode", "DONT_TRACK");
            if (!VALID_TRACK_MODES.contains(trackMode)) {
                trackMode = "DONT_TRACK";
            }

            // If the current user has a special track mode active, use this one
            if (VALID_TRACK_MODES.contains(operator.getTrackingMode())) {
                trackMode = operator.getTrackingMode();
            }

            // Try to find a track mode from the current order
            if (currentOrderId != null) {
                final Order order = db.orderModel().find(currentOrderId);

                if (order != null) {
                    final Assignment assignment = db.assignmentModel().find(order.getAssignmentId());
                    if (assignment != null) {
                        // The node is looked up by the order's status id in the workflow for the
                        // assignment's type; if any step in this chain finds nothing, the earlier
                        // mode stays.
                        final WorkflowGraph workflowGraph = WorkflowManager.getInstance().getWorkflow(cargoApp, assignment.getType());
                        if (workflowGraph != null) {
                            WorkflowNode node = workflowGraph.getNodeById(order.getStatusId());
                            if (node != null && node.getStatus() != null && VALID_TRACK_MODES.contains(node.getStatus().getTrackMode())) {
                                trackMode = node.getStatus().getTrackMode();
                            }
                        }
                    }
                }
            }

            // Every value assigned above is a literal or passed a VALID_TRACK_MODES check, so it
            // is never null here. Example: TRACK_ON_CHARGING on USB power with status WO starts
            // the service in normal mode.
            switch (Objects.requireNonNull(trackMode)) {
                case "TRACK_ON_ORDER":
                    if (hasOrder && onDuty) {
                        // start(context) passes no mode, so the service runs with TRACK.
                        startTracking(cargoApp);
                    } else {
                        stopTracking(cargoApp);
                    }
                    break;
                case TRACK_MODE_NORMAL:
                    if (onDuty) {
                        startTracking(cargoApp);
                    } else {
                        stopTracking(cargoApp);
                    }
                    break;
                case "TRACK_ON_CHARGING":
                    if (isConnected && onDuty) {
                        startTracking(cargoApp);
                    } else {
                        stopTracking(cargoApp);
                    }
                    break;
                case "DONT_TRACK":
                    stopTracking(cargoApp);
                    break;
                default:
                    // Only TRACK_PRECISE reaches this branch, and it starts tracking whatever the
                    // duty status.
                    startTracking(cargoApp, trackMode);
                    break;
            }

            return null;
        }

        private void startTracking(final Context context, final String trackMode) {
            start(context, trackMode);
        }

        private void startTracking(final Context context) {
            start(context);
        }

        private void stopTracking(final Context context) {
            stop(context);
        }

        /**
         * Check if the phone is connected to some charging station
         *
         * @param cargoApp the app to use
         * @return true if its connected
         */
        static boolean isConnected(Context cargoApp) {
            // Registering a null receiver returns the last sticky battery broadcast without
            // subscribing to later ones.
            Intent intent = cargoApp.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
            if (intent != null) {
                int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
                // Only AC and USB count, so any other plug type, or -1 when the extra is absent,
                // counts as not connected.
                return plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;
            }
            return false;
        }
    }

    /**
     * Broadcast receiver class meant to trigger the background tracking workflow
     */
    @SuppressWarnings("unused")
    public static class TrackingController extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            CargoApp cargoApp = (CargoApp) context.getApplicationContext();
            Log.i(TAG, "TrackingController got Event: " + intent.getAction());

            if (cargoApp.getState().isLoggedIn()) {
                // The task runs 1000 ms later on the Looper of the thread that received the
                // broadcast; when logged out the service is stopped at once.
                new Handler().postDelayed(() -> new UpdateTrackingTask(cargoApp).execute(), 1000);
            } else {
                stop(cargoApp);
            }
        }
    }

    /**
     * Track Mode Interface
     */
    public interface ITrackMode {
        /**
         * Interval is the requested update period in ms, min distance is in metres, and max time
         * is the gap in ms after which a location is kept regardless of distance.
         */
        long getInterval();

        long getMinDistance();

        /**
         * Used both as the fastest update interval in createLocationRequest and as the default
         * minimum gap between kept locations.
         */
        long getMinTime();

        long getMaxTime();
    }

    private static class NormalTrackMode implements ITrackMode {

        @Override
        public long getInterval() {
            return 20000L;
        }

        @Override
        public long getMinDistance() {
            return 200L;
        }

        @Override
        public long getMinTime() {
            return 10000L;
        }

        @Override
        public long getMaxTime() {
            return 600000L;
        }
    }

    /**
     * Precise profile: updates every 10 s and at most every 5 s; keeps locations more than 10 m
     * and 5 s apart, and any location after 30 s.
     */
    private static class PreciseTrackMode implements ITrackMode {

        @Override
        public long getInterval() {
            return 10000L;
        }

        @Override
        public long getMinDistance() {
            return 10L;
        }

        @Override
        public long getMinTime() {
            return 5000L;
        }

        @Override
        public long getMaxTime() {
            return 30000L;
        }
    }

}
