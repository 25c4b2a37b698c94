package de.belsara.common_libs.state;

import android.content.Intent;

/**
 * App-internal broadcasts (e.g. "de.belsara.action.ORDER_START"/"ORDER_END"). The intents are
 * restricted to the app's own package, so they reach its not-exported receivers.
 */
public class Events {
    private static String packageName;

    /** Set by CargoApplication.onCreate. */
    public static void setPackageName(String name) {
        packageName = name;
    }

    public static Intent createEventIntent(String action) {
        Intent intent = new Intent(action);
        if (packageName != null) {
            intent.setPackage(packageName);
        }
        return intent;
    }
}
