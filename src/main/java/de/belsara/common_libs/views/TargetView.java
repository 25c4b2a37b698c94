/*
 * Shows an assignment's targets as scrollable tabs, one for each TargetType with a target plus the
 * selected type, and shows the selected target's address or coordinates underneath. rebuildTabs
 * recreates the tabs from targets and currentTargetType and then calls showCurrent. loadLocations
 * reads every target's location on the disk executor and hands the finished map back on the main
 * thread, where only the newest load is applied. setTargets, setTargetType and the tab listener
 * all change what is shown, while a registered lifecycle owner drives reloads until the view
 * leaves the window.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

import com.google.android.material.tabs.TabLayout;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.enums.TargetType;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The targets of an assignment, one tab per target type (plus the current type when it has no
 * target yet), showing the address of the selected target. The locations are read from the
 * database off the main thread, again whenever the lifecycle owner resumes (e.g. after the target
 * was edited on the map).
 */
public class TargetView extends LinearLayout {
    /** Name of the TargetType shown; starts with SERVICE_POINT. */
    public String currentTargetType = TargetType.SERVICE_POINT.name();
    private final Toolbar toolbar;
    private final TabLayout tabs;
    private final TextView addressView;
    private final TextView emptyView;
    private List<Target> targets = new ArrayList<>();
    private Map<String, Location> locations = new HashMap<>();
    /**
     * Set while rebuildTabs removes and re-adds tabs, so the selection events fired by those calls
     * do not overwrite currentTargetType with whichever tab TabLayout selects along the way.
     */
    private boolean rebuilding = false;
    /**
     * Bumped by each load, and a result is applied only if its number is still the latest. For
     * example, if loads 1 and 2 run and load 1 finishes last, its map is dropped because 1 != 2.
     */
    private int loadGeneration = 0;
    private LifecycleOwner lifecycleOwner;
    /**
     * Kept in a field so the very same instance can be removed again in setLifeCycleOwner.
     */
    private final LifecycleEventObserver resumeObserver = (source, event) -> {
        if (event == Lifecycle.Event.ON_RESUME) {
            loadLocations();
        }
    };

    public TargetView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        toolbar = new Toolbar(context);
        // The toolbar title comes from the hint attribute given in XML.
        toolbar.setTitle(FieldView.readText(context, attrs, android.R.attr.hint));
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        tabs = new TabLayout(context);
        tabs.setTabMode(TabLayout.MODE_SCROLLABLE);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // 16 dp left and right, half of that (8 dp) above and below the text views.
        int pad = FieldView.dp(context, 16);
        addressView = FieldView.text(context, 16, false);
        addressView.setPadding(pad, pad / 2, pad, pad / 2);
        emptyView = FieldView.text(context, 14, false);
        emptyView.setPadding(pad, pad / 2, pad, pad / 2);
        emptyView.setText(R.string.dv_no_location);
        addView(addressView);
        addView(emptyView);
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                if (!rebuilding) {
                    // The tag holds the TargetType name set in rebuildTabs.
                    currentTargetType = (String) tab.getTag();
                    showCurrent();
                }
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }
        });
        // With no targets yet, this builds a single selected tab for SERVICE_POINT.
        rebuildTabs();
    }

    public void setTitle(int titleRes) {
        toolbar.setTitle(titleRes);
    }

    /** Replaces the toolbar menu. */
    public void inflateMenu(int menuRes, Toolbar.OnMenuItemClickListener listener) {
        toolbar.getMenu().clear();
        toolbar.inflateMenu(menuRes);
        toolbar.setOnMenuItemClickListener(listener);
    }

    /** Reloads the locations whenever the owner resumes. */
    public void setLifeCycleOwner(LifecycleOwner owner) {
        // The observer is detached from the previous owner first, so an old owner does not keep
        // reloading this view.
        if (lifecycleOwner != null) {
            lifecycleOwner.getLifecycle().removeObserver(resumeObserver);
        }
        lifecycleOwner = owner;
        if (owner != null) {
            owner.getLifecycle().addObserver(resumeObserver);
        }
    }

    public void setTargets(List<Target> targets, Long orderId) {
        // The list is copied, so later changes to the caller's list do not change the tabs, and
        // null becomes empty. Until the new load ends, showCurrent still reads the previous
        // locations map.
        this.targets = targets == null ? new ArrayList<>() : new ArrayList<>(targets);
        rebuildTabs();
        loadLocations();
    }

    /** Selects the type (a TargetType name); null is ignored. */
    public void setTargetType(String targetType) {
        if (targetType == null) {
            return;
        }
        currentTargetType = targetType;
        // Rebuilding makes sure a tab exists and is selected for the new type, even when no target
        // has it.
        rebuildTabs();
    }

    /** The location of the shown target, null when it has none or it is not loaded yet. */
    public Location getCurrentLocation() {
        // The map is keyed by type name. When several targets share a type, the last one in list
        // order whose location was found wins, because loaded.put overwrites.
        return locations.get(currentTargetType);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Unregisters from the owner when detached. After re-attaching, setLifeCycleOwner must be
        // called again to get resume reloads.
        setLifeCycleOwner(null);
    }

    private void loadLocations() {
        final int generation = ++loadGeneration;
        // A snapshot of the targets, so the background loop never sees a list replaced later by
        // setTargets.
        final List<Target> current = new ArrayList<>(targets);
        CargoApplication app = (CargoApplication) getContext().getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            Map<String, Location> loaded = new HashMap<>();
            for (Target t : current) {
                // Targets without a type or a location id, and ids with no row in the database,
                // are left out, so their tab shows the empty text.
                if (t != null && t.getType() != null && t.getLocationId() != null) {
                    Location l = app.getDatabase().locationModel().find(t.getLocationId());
                    if (l != null) {
                        loaded.put(t.getType(), l);
                    }
                }
            }
            // The map is applied on the main thread because the views and the fields read by
            // showCurrent are only touched there.
            app.getAppExecutors().mainThread().execute(() -> {
                if (generation == loadGeneration) {
                    locations = loaded;
                    showCurrent();
                }
            });
        });
    }

    private void rebuildTabs() {
        List<String> types = new ArrayList<>();
        for (TargetType type : TargetType.values()) {
            // Tabs follow TargetType declaration order. A target whose type is no TargetType name
            // gets no tab unless it is the current type.
            if (type.name().equals(currentTargetType) || hasTarget(type.name())) {
                types.add(type.name());
            }
        }
        // A current type that matches no TargetType constant, for example one set through
        // setTargetType, is appended as the last tab.
        if (!types.contains(currentTargetType)) {
            types.add(currentTargetType);
        }
        rebuilding = true;
        tabs.removeAllTabs();
        for (String type : types) {
            TabLayout.Tab tab = tabs.newTab()
                    .setText(FieldView.resLabel(getContext(), "dv_target_type_" + type, type))
                    .setTag(type);
            // Only the current type's tab is added as selected. The listener ignores that event,
            // so showCurrent is called explicitly below.
            tabs.addTab(tab, type.equals(currentTargetType));
        }
        rebuilding = false;
        showCurrent();
    }

    private boolean hasTarget(String type) {
        for (Target t : targets) {
            if (t != null && type.equals(t.getType())) {
                return true;
            }
        }
        return false;
    }

    private void showCurrent() {
        Location location = getCurrentLocation();
        // When no address text can be built, the coordinates are shown with five decimals in
        // German format, e.g. 52.52 and 13.405 become "52,52000, 13,40500".
        String address = OrderHeaderView.addressOf(location);
        if (address == null && location != null && location.getLatitude() != null && location.getLongitude() != null) {
            address = String.format(Locale.GERMANY, "%.5f, %.5f", location.getLatitude(), location.getLongitude());
        }
        FieldView.show(addressView, address);
        // The "no location" text shows only when there is neither an address nor both coordinates.
        emptyView.setVisibility(address == null ? VISIBLE : GONE);
    }
}
