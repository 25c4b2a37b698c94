/*
 * Serves two screens, chosen by the intent extras. With a target type extra present, initEdit
 * shows a form for one target's address and coordinates; otherwise initList lists the locations of
 * the order's targets. Both read the database on the disk executor and touch views only on the
 * main thread. In edit mode, saving first sends the location to the backend. The returned location
 * is then stored locally and linked to the target of the given type on the assignment, creating
 * that target if missing. The assignment is handed to the data store before the activity closes
 * with RESULT_OK.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.geo.GeoCoder;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.models.enums.TargetType;
import de.belsara.common_libs.util.Geo;
import de.belsara.common_libs.util.IntentInvoker;
import de.belsara.common_libs.util.Summary;

/**
 * Two modes: {@link #showOrder} lists the order's targets (tap = navigate there);
 * {@link #editLocation} edits the address and coordinates of one target.
 */
public class OrderMapActivity extends AppCompatActivity {
    private static final String TAG = "OrderMapActivity";
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_LOCATION_ID = "location_id";
    private static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    private static final String EXTRA_TARGET_TYPE = "target_type";

    private CargoApplication app;
    private Long orderId;
    /**
     * Holds the locations in the same order as the list rows; the item click indexes into it by
     * position, so it is replaced together with the adapter.
     */
    private final List<Location> shownLocations = new ArrayList<>();
    // edit mode
    private Location location;
    private EditText street;
    private EditText zip;
    private EditText city;
    private EditText latitude;
    private EditText longitude;

    public static void showOrder(Activity activity, Long orderId) {
        activity.startActivity(new Intent(activity, OrderMapActivity.class).putExtra(EXTRA_ORDER_ID, orderId));
    }

    /** locationId null: the target has no location yet. */
    public static void editLocation(Activity activity, Long locationId, Long assignmentId, TargetType targetType, Long orderId) {
        // The target type goes in as the enum name, and its presence is what makes onCreate choose
        // edit mode.
        Intent intent = new Intent(activity, OrderMapActivity.class)
                .putExtra(EXTRA_ORDER_ID, orderId)
                .putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
                .putExtra(EXTRA_TARGET_TYPE, targetType.name());
        // Putting the location id only when present lets initEdit use hasExtra to tell an existing
        // location from a new one.
        if (locationId != null) {
            intent.putExtra(EXTRA_LOCATION_ID, locationId);
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        app = (CargoApplication) getApplication();
        // 0 when the extra is absent.
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, 0);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        if (getIntent().hasExtra(EXTRA_TARGET_TYPE)) {
            initEdit();
        } else {
            initList();
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void initList() {
        setContentView(R.layout.activity_order_map);
        setTitle(R.string.title_order_targets);
        ListView list = findViewById(R.id.target_list);
        list.setEmptyView(findViewById(R.id.empty_view));
        list.setOnItemClickListener((parent, view, position, id) -> {
            Location l = shownLocations.get(position);
            // Navigation is allowed when the location has valid coordinates or a non-empty address
            // summary, so an address without coordinates can still be handed to navigation.
            if (Geo.isValidLocation(l) || !Summary.buildLocationSummary(l).isEmpty()) {
                IntentInvoker.startNavigationTo(this, l);
            } else {
                Toast.makeText(this, "Ort ist nicht geocodiert!", Toast.LENGTH_LONG).show();
            }
        });
        app.getAppExecutors().diskIO().execute(() -> {
            AppDatabase db = app.getDatabase();
            OrderComplete complete = db.orderModel().findComplete(orderId);
            List<Location> locations = new ArrayList<>();
            List<Map<String, String>> rows = new ArrayList<>();
            if (complete != null && complete.assignment != null) {
                for (Assignment assignment : complete.assignment) {
                    for (Target target : assignment.getTargets()) {
                        // Targets without a location id, or whose location row cannot be found,
                        // are skipped, so every row has exactly one entry in locations.
                        Location l = target.getLocationId() == null ? null : db.locationModel().find(target.getLocationId());
                        if (l == null) {
                            continue;
                        }
                        Map<String, String> row = new HashMap<>();
                        row.put("title", Summary.targetLabel(target.getType()) + ": " + Summary.buildLocationSummary(l));
                        // Coordinates use five decimals in the German locale, hence decimal
                        // commas: 52.52 and 13.405 become "52,52000, 13,40500".
                        row.put("coords", Geo.isValidLocation(l)
                                ? String.format(Locale.GERMANY, "%.5f, %.5f", l.getLatitude(), l.getLongitude())
                                : getString(R.string.not_geocoded));
                        rows.add(row);
                        locations.add(l);
                    }
                }
            }
            // The click lookup list and the adapter are swapped together on the main thread, so
            // positions always match the rows shown.
            app.getAppExecutors().mainThread().execute(() -> {
                shownLocations.clear();
                shownLocations.addAll(locations);
                list.setAdapter(new SimpleAdapter(this, rows, android.R.layout.simple_list_item_2,
                        new String[]{"title", "coords"}, new int[]{android.R.id.text1, android.R.id.text2}));
            });
        });
    }

    private void initEdit() {
        setContentView(R.layout.activity_edit_location);
        String type = getIntent().getStringExtra(EXTRA_TARGET_TYPE);
        setTitle(Summary.targetLabel(type) + " " + getString(R.string.title_edit_suffix));
        street = findViewById(R.id.location_street);
        zip = findViewById(R.id.location_zip);
        city = findViewById(R.id.location_city);
        latitude = findViewById(R.id.location_latitude);
        longitude = findViewById(R.id.location_longitude);
        findViewById(R.id.btn_current_position).setOnClickListener(v -> takeCurrentPosition());
        findViewById(R.id.btn_save).setOnClickListener(v -> saveLocation());
        if (getIntent().hasExtra(EXTRA_LOCATION_ID)) {
            long locationId = getIntent().getLongExtra(EXTRA_LOCATION_ID, 0);
            // The form is filled once the background load finishes; until then the fields stay
            // empty and location stays null.
            app.getAppExecutors().diskIO().execute(() -> {
                Location l = app.getDatabase().locationModel().find(locationId);
                app.getAppExecutors().mainThread().execute(() -> {
                    // Keeping the loaded object lets saveLocation update it, keeping its id,
                    // instead of creating a new location.
                    location = l;
                    showLocation(l);
                });
            });
        }
    }

    private void showLocation(Location l) {
        if (l == null) {
            return;
        }
        street.setText(l.getStreet());
        zip.setText(l.getZip());
        city.setText(l.getCity());
        latitude.setText(l.getLatitude() == null ? "" : String.valueOf(l.getLatitude()));
        longitude.setText(l.getLongitude() == null ? "" : String.valueOf(l.getLongitude()));
    }

    private void takeCurrentPosition() {
        View progress = findViewById(R.id.progress);
        progress.setVisibility(View.VISIBLE);
        app.getAppExecutors().diskIO().execute(() -> {
            // The position lookup runs on the disk executor since it may block; a null result
            // means no position was available.
            Location current = new GeoCoder().getCurrentLocation(this);
            app.getAppExecutors().mainThread().execute(() -> {
                progress.setVisibility(View.GONE);
                if (current == null) {
                    Toast.makeText(this, "Aktuelle Position nicht verfügbar!", Toast.LENGTH_LONG).show();
                } else {
                    // Only the form fields are overwritten; the location field is kept, so saving
                    // still updates the loaded location with the new values.
                    showLocation(current);
                }
            });
        });
    }

    private static Double parse(EditText e) {
        // Commas become dots so "52,5" parses as 52.5; empty input and unparseable text both yield
        // null.
        String s = e.getText().toString().trim().replace(',', '.');
        try {
            return s.isEmpty() ? null : Double.valueOf(s);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    private void saveLocation() {
        Location l = location != null ? location : new Location();
        l.setStreet(street.getText().toString().trim());
        l.setZip(zip.getText().toString().trim());
        l.setCity(city.getText().toString().trim());
        l.setLatitude(parse(latitude));
        l.setLongitude(parse(longitude));
        // A city or valid coordinates are required; a street or zip code alone is rejected.
        if (TextUtils.isEmpty(l.getCity()) && !Geo.isValidLocation(l)) {
            Toast.makeText(this, "Bitte Ort oder Koordinaten angeben!", Toast.LENGTH_LONG).show();
            return;
        }
        long assignmentId = getIntent().getLongExtra(EXTRA_ASSIGNMENT_ID, 0);
        String type = getIntent().getStringExtra(EXTRA_TARGET_TYPE);
        // The button is disabled for the duration of the network call to prevent double saves; it
        // is enabled again only on error, since success finishes the activity.
        findViewById(R.id.btn_save).setEnabled(false);
        app.getAppExecutors().networkIO().execute(() -> {
            String error = null;
            try {
                Location saved = app.getBackend().addLocation(orderId, l);
                // A response without an id is turned into a BackendException so it takes the same
                // error path as a failed request.
                if (saved == null || saved.getId() == null) {
                    throw new Backend.BackendException(0, "Ort ohne Id", null);
                }
                AppDatabase db = app.getDatabase();
                // The returned location is stored before it is linked, so the target's location id
                // points to a stored row.
                db.locationModel().insertOrReplace(saved);
                Assignment assignment = db.assignmentModel().find(assignmentId);
                if (assignment != null) {
                    Target target = assignment.getTarget(type);
                    // When the assignment has no target of this type yet, a new one is created and
                    // appended to the assignment's targets.
                    if (target == null) {
                        target = new Target();
                        target.setType(type);
                        assignment.getTargets().add(target);
                    }
                    target.setLocationId(saved.getId());
                    db.assignmentModel().insertOrReplace(assignment);
                    app.getDataStore().persistModel(orderId, assignment, Assignment.class, assignment.getId());
                }
            } catch (Backend.BackendException e) {
                Log.e(TAG, "saving location failed", e);
                error = "Ort konnte nicht gespeichert werden: " + e.getStatusMessage();
            }
            // error is reassigned in the catch block, so it is copied into an effectively final
            // local that the lambda may capture.
            String message = error;
            app.getAppExecutors().mainThread().execute(() -> {
                if (message == null) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    findViewById(R.id.btn_save).setEnabled(true);
                }
            });
        });
    }
}
