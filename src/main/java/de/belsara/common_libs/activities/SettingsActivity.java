/*
 * Shows the preference screen from an XML resource and reschedules the application's jobs whenever
 * a preference whose key starts with "sync_" changes. The activity adds a SettingsFragment to
 * settings_container only on its first creation. The fragment listens for changes only between
 * onResume and onPause, so changes made while it is paused trigger no rescheduling. The
 * tracking_settings entry is pointed at an activity named by a string rather than by a class
 * reference.
 */
package de.belsara.common_libs.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;

/**
 * App settings (default SharedPreferences): server_url, tracking_mode, sync_files,
 * sync_files_only_unmetered, sync_frequency_files, and a link to the tracking settings.
 */
public class SettingsActivity extends AppCompatActivity {
    /**
     * Fully qualified class name for setClassName. It is combined with the app's own package name,
     * so it must name an activity declared in the running app.
     */
    static final String TRACKING_SETTINGS_ACTIVITY = "de.belsara.cargo.app.activities.TrackingSettingsActivity";

    public static void show(Context context) {
        context.startActivity(new Intent(context, SettingsActivity.class));
    }

    public static class SettingsFragment extends PreferenceFragmentCompat
            implements SharedPreferences.OnSharedPreferenceChangeListener {
        @Override
        public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
            setPreferencesFromResource(R.xml.preferences, rootKey);
            Preference tracking = findPreference("tracking_settings");
            if (tracking != null) {
                // setClassName(Context, String) takes the package name from requireContext(), so
                // the target is looked up only inside this app's package.
                tracking.setIntent(new Intent().setClassName(requireContext(), TRACKING_SETTINGS_ACTIVITY));
            }
        }

        @Override
        public void onResume() {
            super.onResume();
            // Registered here and removed in onPause, so the preferences hold this listener only
            // while the screen is visible.
            getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
        }

        @Override
        public void onPause() {
            getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
            super.onPause();
        }

        @Override
        public void onSharedPreferenceChanged(SharedPreferences preferences, String key) {
            // The file sync job is built from the sync_* settings.
            if (key != null && key.startsWith("sync_")) {
                ((CargoApplication) requireContext().getApplicationContext()).rescheduleJobs();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        setTitle(R.string.title_settings);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Only on first creation. After re-creation the fragment manager restores the existing
        // fragment, and replacing it would discard that restored one. commitNow attaches the
        // fragment synchronously.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.settings_container, new SettingsFragment())
                    .commitNow();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Up navigation just closes this screen instead of starting a parent activity.
        finish();
        return true;
    }
}
