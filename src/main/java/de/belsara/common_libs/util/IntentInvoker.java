/*
 * Hands work to other apps by intent: dialing, navigation, sharing text and viewing a file. Each
 * launching method returns silently on a null activity or null target. Each launch goes through
 * start, which turns a missing handler app into a log entry and a toast instead of a crash.
 */
package de.belsara.common_libs.util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import de.belsara.common_libs.models.Location;

/** Starts other apps (dialer, navigation, share, viewer) by intent. */
public final class IntentInvoker {
    private static final String TAG = "IntentInvoker";
    /** Authority of the FileProvider declared in the manifest. */
    public static final String FILE_PROVIDER_AUTHORITY = "de.belsara.cargo.fileprovider";

    private IntentInvoker() {
    }

    /**
     * False for a null context; otherwise whether the device reports telephony support.
     */
    public static boolean hasPhoneFeature(Context context) {
        return context != null
                && context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
    }

    public static void dialPhoneNumber(Activity activity, String number) {
        if (activity == null || number == null) {
            return;
        }
        // ACTION_DIAL only opens the dialer with the number filled in, so no call permission is
        // needed; trimming and encoding keep spaces or "+" from breaking the tel: URI.
        start(activity, new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + Uri.encode(number.trim()))));
    }

    /** Turn-by-turn navigation to the coordinates, or to the address when there are none. */
    public static void startNavigationTo(Activity activity, Location location) {
        if (activity == null || location == null) {
            return;
        }
        String query;
        if (Geo.isValidLocation(location)) {
            // Locale.US keeps the decimal point, so 52.52, 13.405 becomes "52.520000,13.405000"
            // rather than decimal commas that would collide with the separator.
            query = String.format(Locale.US, "%f,%f", location.getLatitude(), location.getLongitude());
        } else {
            // The coordinates are not valid on this branch, so this yields the address alone or an
            // empty string.
            query = Summary.buildLocationSummary(location);
        }
        if (query.isEmpty()) {
            Toast.makeText(activity, "Ort ist ungültig!", Toast.LENGTH_LONG).show();
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("google.navigation:q=" + Uri.encode(query)));
        // No app handles the google.navigation scheme, so fall back to a generic geo: query that
        // map apps can resolve.
        if (intent.resolveActivity(activity.getPackageManager()) == null) {
            intent = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:0,0?q=" + Uri.encode(query)));
        }
        start(activity, intent);
    }

    /** Shares the order summary as text through the chooser. May be called off the main thread. */
    public static void shareOrder(Activity activity, String summary) {
        if (activity == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        send.putExtra(Intent.EXTRA_SUBJECT, "Auftrag");
        send.putExtra(Intent.EXTRA_TEXT, summary);
        // The chooser is started on the UI thread because callers may build the summary on a
        // background thread.
        activity.runOnUiThread(() -> start(activity, Intent.createChooser(send, "Auftrag teilen")));
    }

    /** Opens the file in a viewer app through the FileProvider. */
    public static void viewFile(Activity activity, File file) {
        if (activity == null || file == null) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(activity, FILE_PROVIDER_AUTHORITY, file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, FilesService.getMimeType(file.getAbsolutePath()));
        // Lets the chosen viewer read the content URI, which it could not otherwise open.
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        start(activity, intent);
    }

    private static void start(Activity activity, Intent intent) {
        try {
            activity.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + intent, e);
            Toast.makeText(activity, "Keine passende App gefunden!", Toast.LENGTH_LONG).show();
        }
    }
}
