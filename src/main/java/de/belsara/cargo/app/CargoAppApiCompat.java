/*
 * Thin static wrappers around platform calls that exist only from a given API level, each marked
 * @RequiresApi so callers must check Build.VERSION.SDK_INT before calling.
 * CargoApp.registerTrackingReceiver uses the receiver wrapper on Android 13 and later and falls
 * back to the plain registerReceiver below that.
 */
package de.belsara.cargo.app;

import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.view.View;

import androidx.annotation.RequiresApi;
import androidx.recyclerview.widget.RecyclerView;

import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.cargo.app.activities.TrackingSettingsActivity;

/**
 * API level specific platform calls.
 */
public final class CargoAppApiCompat {

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannel createNotificationChannel(String channelId, CharSequence channelName, int importance) {
        return new NotificationChannel(channelId, channelName, importance);
    }

    @RequiresApi(api = Build.VERSION_CODES.O)
    public static NotificationChannelGroup createNotificationChannelGroup(String channelGroupId, CharSequence name) {
        return new NotificationChannelGroup(channelGroupId, name);
    }


    @RequiresApi(api = Build.VERSION_CODES.TIRAMISU)
    public static Intent registerReceiver(CargoApp app, BroadcastReceiver receiver, IntentFilter filter, int flags) {
        // The registerReceiver overload that takes export flags exists only from API 33; the
        // sticky intent it returns, if any, is passed through to the caller.
        return app.registerReceiver(receiver, filter, flags);
    }

    /**
     * Has an empty body and no effect.
     */
    public static void noop() {
        // NOOP
    }

    /**
     * View.setOnScrollChangeListener exists only from API 23, hence the M requirement.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void setOnScrollChangeListener(RecyclerView recyclerView, View.OnScrollChangeListener onScrollChangeListener) {
        recyclerView.setOnScrollChangeListener(onScrollChangeListener);
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    public static void requestPermissions(TrackingSettingsActivity activity, String[] permissions, int requestCode) {
        // The request code comes back in onRequestPermissionsResult to identify this request.
        activity.requestPermissions(permissions, requestCode);
    }

    /**
     * Returns the platform's answer on whether an explanation should be shown before asking for
     * the permission again; this activity method exists from API 23.
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public static boolean shouldShowRequestPermissionRationale(MainActivity activity, String permission) {
        return activity.shouldShowRequestPermissionRationale(permission);
    }
}
