package de.belsara.common_libs.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.viewmodel.MainViewModel;

/**
 * Navigation-drawer activity: toolbar, drawer with the sections of {@link #getSections()}, a logout
 * item and optional settings items, a content frame for the section fragment, a bottom navigation
 * for the shown fragment and a progress bar.
 * <p>
 * The current operator is observed from {@link MainViewModel#getCurrentOperator()}; each relevant
 * change (id, current order, current tour, dispatcher flag, or null) calls {@link #onOperatorChange()}.
 * On a fresh start (no saved state, or no restored section fragment) the default section
 * ({@link #getDefaultSection()}) is opened once, right after the first non-null operator arrived
 * and onOperatorChange() ran.
 */
public abstract class MainBaseActivity extends AppCompatActivity implements NavigationView.OnNavigationItemSelectedListener {
    private static final String TAG = "MainBaseActivity";
    private static final String STATE_CURRENT_SECTION = "current_section";
    public static final String PREFS_NAME = "app_preferences";
    public static final String NIGHT_MODE_ENABLED = "NIGHT_MODE_ENABLED";

    /** A drawer section: menu item id, icon, title and whether a counter is shown. */
    public static class Section {
        public final int menuItemId;
        public final int iconRes;
        public final int titleRes;
        public final boolean showCounter;

        public Section(int menuItemId, int iconRes, int titleRes) {
            this(menuItemId, iconRes, titleRes, false);
        }

        public Section(int menuItemId, int iconRes, int titleRes, boolean showCounter) {
            this.menuItemId = menuItemId;
            this.iconRes = iconRes;
            this.titleRes = titleRes;
            this.showCounter = showCounter;
        }
    }

    protected List<Section> sections;
    protected OperatorUser currentOperator;
    protected CargoApplication cargoApplication;
    protected int currentSection;
    protected Fragment currentSectionFragment;
    protected NavigationView navigationView;
    protected MainViewModel mainViewModel;

    private DrawerLayout drawerLayout;
    private BottomNavigationView bottomNavigation;
    private ProgressBar progressBar;
    private boolean defaultSectionPending;
    private final Map<String, Integer> boundPrefs = new HashMap<>();
    private final SharedPreferences.OnSharedPreferenceChangeListener prefListener = (prefs, key) -> {
        Integer itemId = boundPrefs.get(key);
        if (itemId != null) {
            setCheckable(itemId, prefs.getBoolean(key, false));
        }
    };

    /** The drawer sections in drawer order. */
    protected abstract List<Section> getSections();

    /** The menu item id of the section opened on start. */
    protected abstract int getDefaultSection();

    /** Called when the current operator changed; currentOperator is already set (null: logged out). */
    protected void onOperatorChange() {
        TextView nameView = navigationView.getHeaderView(0).findViewById(R.id.nav_operator_name);
        if (currentOperator != null && currentOperator.getUser() != null && currentOperator.getUser().getName() != null) {
            nameView.setText(currentOperator.getUser().getName());
        } else {
            nameView.setText(R.string.app_name);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        cargoApplication = (CargoApplication) getApplicationContext();
        int nightMode = cargoApplication.getBooleanPreference(NIGHT_MODE_ENABLED, false)
                ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        if (AppCompatDelegate.getDefaultNightMode() != nightMode) {
            AppCompatDelegate.setDefaultNightMode(nightMode);
        }
        super.onCreate(savedInstanceState);
        mainViewModel = new ViewModelProvider(this).get(MainViewModel.class);
        setContentView(R.layout.activity_main_base);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        drawerLayout = findViewById(R.id.drawer_layout);
        navigationView = findViewById(R.id.nav_view);
        bottomNavigation = findViewById(R.id.bottom_navigation);
        progressBar = findViewById(R.id.main_progress);

        // The plain menu icon is used (not the animated arrow) so that subclasses can swap it
        // with getSupportActionBar().setHomeAsUpIndicator(...), e.g. for a badge.
        ActionBarDrawerToggle toggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close);
        toggle.setDrawerIndicatorEnabled(false);
        toggle.setToolbarNavigationClickListener(v -> drawerLayout.openDrawer(GravityCompat.START));
        drawerLayout.addDrawerListener(toggle);
        Objects.requireNonNull(getSupportActionBar()).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_menu_24px);
        toggle.syncState();

        navigationView.setNavigationItemSelectedListener(this);
        buildSectionMenu();

        if (savedInstanceState != null) {
            currentSection = savedInstanceState.getInt(STATE_CURRENT_SECTION, 0);
            currentSectionFragment = getSupportFragmentManager().findFragmentById(R.id.section_content);
            if (currentSection != 0 && currentSectionFragment != null) {
                navigationView.setCheckedItem(currentSection);
                updateTitle(currentSection);
            }
        }
        defaultSectionPending = savedInstanceState == null || currentSectionFragment == null;

        mainViewModel.getCurrentOperator().observe(this, operator -> {
            if (isFinishing()) {
                return;
            }
            OperatorUser old = currentOperator;
            currentOperator = operator;
            if (operatorChanged(old, operator)) {
                onOperatorChange();
            }
            if (defaultSectionPending && currentOperator != null && !isFinishing()) {
                defaultSectionPending = false;
                onSectionSelected(getDefaultSection());
            }
        });
    }

    private static boolean operatorChanged(OperatorUser a, OperatorUser b) {
        if (a == null || b == null) {
            return a != b;
        }
        return !Objects.equals(a.getId(), b.getId())
                || !Objects.equals(a.getCurrentOrderId(), b.getCurrentOrderId())
                || !Objects.equals(a.getCurrentTourId(), b.getCurrentTourId())
                || a.isDispatcher() != b.isDispatcher();
    }

    private void buildSectionMenu() {
        Menu menu = navigationView.getMenu();
        List<Section> list = getSections();
        for (Section section : list) {
            MenuItem item = menu.add(R.id.group_sections, section.menuItemId, Menu.NONE, section.titleRes);
            item.setIcon(section.iconRes);
            if (section.showCounter) {
                TextView counter = new TextView(this);
                counter.setGravity(Gravity.CENTER_VERTICAL);
                counter.setTextColor(getResources().getColor(R.color.colorAccent));
                item.setActionView(counter);
            }
        }
        menu.setGroupCheckable(R.id.group_sections, true, true);
        // Order 1000 keeps logout below the settings items that inflateSettings adds later.
        menu.add(R.id.group_logout, R.id.action_logout, 1000, R.string.action_logout);
        updateSectionList(menu);
    }

    /** Hook run after the drawer's section menu was built. */
    protected void updateSectionList(Menu menu) {
    }

    /** Sets the counter of a drawer item with a counter (0 hides it). */
    protected void setMenuCounter(int menuItemId, int count) {
        MenuItem item = navigationView.getMenu().findItem(menuItemId);
        if (item != null && item.getActionView() instanceof TextView) {
            ((TextView) item.getActionView()).setText(count > 0 ? String.valueOf(count) : "");
        }
    }

    /** Adds the items of the menu resource to the drawer menu. */
    protected void inflateSettings(int menuRes) {
        navigationView.inflateMenu(menuRes);
    }

    /**
     * Sets the switch (action view) of the drawer item from the boolean preference in
     * "app_preferences" and keeps it in sync with later changes of that preference.
     */
    protected void bindCheckablePref(int menuItemId, String prefKey, boolean defaultValue) {
        setCheckable(menuItemId, cargoApplication.getBooleanPreference(prefKey, defaultValue));
        if (boundPrefs.isEmpty()) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).registerOnSharedPreferenceChangeListener(prefListener);
        }
        boundPrefs.put(prefKey, menuItemId);
    }

    private void setCheckable(int menuItemId, boolean checked) {
        MenuItem item = navigationView.getMenu().findItem(menuItemId);
        if (item == null) {
            return;
        }
        if (item.getActionView() instanceof CompoundButton) {
            CompoundButton button = (CompoundButton) item.getActionView();
            if (button.isChecked() != checked) {
                button.setChecked(checked);
            }
        } else if (item.isCheckable()) {
            item.setChecked(checked);
        }
    }

    /** Stores the night mode preference and applies it (the activity is recreated on a change). */
    protected void setNightMode(boolean enabled) {
        cargoApplication.setPreference(NIGHT_MODE_ENABLED, enabled);
        int mode = enabled ? AppCompatDelegate.MODE_NIGHT_YES : AppCompatDelegate.MODE_NIGHT_NO;
        if (AppCompatDelegate.getDefaultNightMode() != mode) {
            AppCompatDelegate.setDefaultNightMode(mode);
        }
    }

    protected void toggleDayNightMode() {
        setNightMode(!cargoApplication.getBooleanPreference(NIGHT_MODE_ENABLED, false));
    }

    /**
     * Remembers the section, checks its drawer item and closes the drawer. The subclass creates the
     * section's fragment and passes it to {@link #setSectionFragment(Fragment)}.
     */
    public void onSectionSelected(int sectionId) {
        currentSection = sectionId;
        navigationView.setCheckedItem(sectionId);
        updateTitle(sectionId);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    private void updateTitle(int sectionId) {
        for (Section section : getSections()) {
            if (section.menuItemId == sectionId) {
                setTitle(section.titleRes);
            }
        }
    }

    /** Shows the fragment in the content frame (synchronously where possible). */
    protected void setSectionFragment(Fragment fragment) {
        FragmentManager fm = getSupportFragmentManager();
        currentSectionFragment = fragment;
        try {
            fm.beginTransaction().replace(R.id.section_content, fragment).commitNowAllowingStateLoss();
        } catch (IllegalStateException e) {
            // Called while the fragment manager executes (e.g. from a fragment's lifecycle callback).
            Log.w(TAG, "setSectionFragment deferred: " + e.getMessage());
            fm.beginTransaction().replace(R.id.section_content, fragment).commitAllowingStateLoss();
        }
    }

    @Override
    public boolean onNavigationItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_logout) {
            drawerLayout.closeDrawer(GravityCompat.START);
            tryLogout();
            return true;
        }
        for (Section section : getSections()) {
            if (section.menuItemId == id) {
                onSectionSelected(id);
                return true;
            }
        }
        drawerLayout.closeDrawer(GravityCompat.START);
        return true;
    }

    /** Asks for confirmation, then logs out and closes the activity. */
    public void tryLogout() {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_logout)
                .setMessage(R.string.message_logout)
                .setPositiveButton(R.string.action_logout, (d, w) -> {
                    cargoApplication.logout();
                    finish();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    public void showProgress(boolean show) {
        progressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /** Shows the menu in the bottom navigation. */
    public void initBottomMenu(int menuRes, BottomNavigationView.OnNavigationItemSelectedListener listener) {
        bottomNavigation.getMenu().clear();
        bottomNavigation.inflateMenu(menuRes);
        bottomNavigation.setOnNavigationItemSelectedListener(listener);
        bottomNavigation.setVisibility(View.VISIBLE);
    }

    public void clearBottomMenu() {
        bottomNavigation.setOnNavigationItemSelectedListener(null);
        bottomNavigation.getMenu().clear();
        bottomNavigation.setVisibility(View.GONE);
    }

    public void showError(String msg) {
        Log.e(TAG, "showError: " + msg);
        Snackbar.make(findViewById(R.id.section_content), msg != null ? msg : getString(R.string.main_error), Snackbar.LENGTH_LONG).show();
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
        } else {
            super.onBackPressed();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_CURRENT_SECTION, currentSection);
    }

    @Override
    protected void onDestroy() {
        if (!boundPrefs.isEmpty()) {
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(prefListener);
        }
        super.onDestroy();
    }
}
