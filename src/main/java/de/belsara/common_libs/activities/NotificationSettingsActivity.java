/*
 * Builds an in-app settings screen with one on/off switch per notification group, for devices that
 * have no system notification channels. The activity only hosts NotificationSettingsFragment,
 * which builds its preference screen in code from the GROUPS table instead of from an XML
 * resource. Each switch stores its boolean under the key from prefKey, so code that reads these
 * settings has to use the same key and treat a missing value as enabled.
 */
package de.belsara.common_libs.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreferenceCompat;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.notifications.Channels;

/**
 * In-app notification settings for devices without notification channels (below Android O): one
 * switch per notification group, stored in the default SharedPreferences under
 * {@link #prefKey(String)} (default true).
 */
public class NotificationSettingsActivity extends AppCompatActivity {

    /**
     * Each row pairs a channel group id, from which the preference key is derived, with the German
     * title shown on the switch; the row order is the order on screen.
     */
    private static final String[][] GROUPS = {
            {Channels.CHANNEL_GROUP_ORDER, "Aufträge"},
            {Channels.CHANNEL_GROUP_ALARM, "Alarme"},
            {Channels.CHANNEL_GROUP_TOUR, "Touren"},
            {Channels.CHANNEL_GROUP_MESSAGE, "Nachrichten"},
            {Channels.CHANNEL_GROUP_TAN, "TAN"},
            {Channels.CHANNEL_GROUP_GENERAL, "Allgemein"},
    };

    /** The preference key that enables the notifications of a channel group. */
    public static String prefKey(String groupId) {
        // A group id such as "tour" would give the key "notifications_tour"; the fragment and any
        // reader of the setting must go through this method so the keys match.
        return "notifications_" + groupId;
    }

    public static void show(Context context) {
        context.startActivity(new Intent(context, NotificationSettingsActivity.class));
    }

    public static class NotificationSettingsFragment extends PreferenceFragmentCompat {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            Context context = getPreferenceManager().getContext();
            PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(context);
            for (String[] group : GROUPS) {
                SwitchPreferenceCompat pref = new SwitchPreferenceCompat(context);
                pref.setKey(prefKey(group[0]));
                pref.setTitle(group[1]);
                // The default only applies while nothing is stored for the key, so a group counts
                // as enabled until the user switches it off.
                pref.setDefaultValue(true);
                pref.setIconSpaceReserved(false);
                screen.addPreference(pref);
            }
            setPreferenceScreen(screen);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_notification_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // On recreation the fragment manager restores the fragment itself, so adding it only on a
        // fresh start avoids a second copy; commitNow attaches it before onCreate returns.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new NotificationSettingsFragment())
                    .commitNow();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Finishing returns to whichever screen started this one instead of navigating to a
        // declared parent.
        finish();
        return true;
    }
}
