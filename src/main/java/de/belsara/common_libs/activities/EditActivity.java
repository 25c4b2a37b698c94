/*
 * Edits one vehicle of an assignment and saves the assignment locally and through the data store.
 * Both entry points pass a class name; unless it equals Vehicle's, the screen closes at once. The
 * assignment is read on the disk thread and handed to show on the main thread, which picks the
 * vehicle to edit. It takes the one with the given id among the assignment's vehicles, otherwise
 * the assignment's own vehicle, otherwise a new one attached to the assignment. save copies the
 * five fields into that vehicle, and into the assignment's own vehicle when it is a different
 * object with the same id, then persists in the background and closes.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Vehicle;

import java.util.Objects;

/**
 * Edits the vehicle of an assignment (license plate, make, model, VIN, color) and persists
 * the assignment. Only {@link Vehicle} is editable.
 */
public class EditActivity extends AppCompatActivity {
    private static final String TAG = "EditActivity";
    private static final String EXTRA_CLASS = "class_name";
    private static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    private static final String EXTRA_VEHICLE_ID = "vehicle_id";
    private static final String EXTRA_ORDER_ID = "order_id";
    private static final String EXTRA_TOUR_ID = "tour_id";

    private CargoApplication app;
    private Assignment assignment;
    private Vehicle vehicle;
    private Long orderId;
    private EditText licensePlate;
    private EditText make;
    private EditText model;
    private EditText vin;
    private EditText color;

    /** Edits the vehicle of the order's assignment. */
    public static void start(Context context, String className, Long assignmentId, Long orderId) {
        // No vehicle id is passed, so show edits the assignment's own vehicle, or a new one if
        // there is none.
        Intent intent = new Intent(context, EditActivity.class);
        intent.putExtra(EXTRA_CLASS, className);
        intent.putExtra(EXTRA_ASSIGNMENT_ID, assignmentId);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    /** Edits the vehicle with vehicleId among the vehicles of a tour assignment. */
    public static void editForTour(Activity activity, String className, Long vehicleId, Long tourId, Long assignmentId) {
        Intent intent = new Intent(activity, EditActivity.class);
        intent.putExtra(EXTRA_CLASS, className);
        // No order id is passed here, so save hands the data store a null order id.
        intent.putExtra(EXTRA_VEHICLE_ID, vehicleId);
        intent.putExtra(EXTRA_TOUR_ID, tourId);
        intent.putExtra(EXTRA_ASSIGNMENT_ID, assignmentId);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Compared with Vehicle's fully qualified name. Any other name, or none, ends the activity
        // before a layout is set.
        if (!Vehicle.class.getName().equals(getIntent().getStringExtra(EXTRA_CLASS))) {
            Log.e(TAG, "not editable: " + getIntent().getStringExtra(EXTRA_CLASS));
            finish();
            return;
        }
        setContentView(R.layout.activity_edit);
        setTitle(R.string.title_edit_vehicle);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        app = (CargoApplication) getApplication();
        licensePlate = findViewById(R.id.vehicle_license_plate);
        make = findViewById(R.id.vehicle_make);
        model = findViewById(R.id.vehicle_model);
        vin = findViewById(R.id.vehicle_vin);
        color = findViewById(R.id.vehicle_color);
        findViewById(R.id.btn_save).setOnClickListener(v -> save());
        Intent intent = getIntent();
        long assignmentId = intent.getLongExtra(EXTRA_ASSIGNMENT_ID, 0);
        // hasExtra keeps a missing order or vehicle id as null instead of turning it into 0.
        orderId = intent.hasExtra(EXTRA_ORDER_ID) ? intent.getLongExtra(EXTRA_ORDER_ID, 0) : null;
        Long vehicleId = intent.hasExtra(EXTRA_VEHICLE_ID) ? intent.getLongExtra(EXTRA_VEHICLE_ID, 0) : null;
        // The assignment is read on the disk thread; show runs back on the main thread because it
        // fills views.
        app.getAppExecutors().diskIO().execute(() -> {
            Assignment a = app.getDatabase().assignmentModel().find(assignmentId);
            app.getAppExecutors().mainThread().execute(() -> show(a, vehicleId));
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }

    private void show(Assignment a, Long vehicleId) {
        // No assignment with that id: a toast is shown and the screen closes.
        if (a == null) {
            Toast.makeText(this, "Kein Einsatz!", Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        assignment = a;
        vehicle = a.getVehicle();
        if (vehicleId != null) {
            // Every vehicle is checked, so if ids repeat, the last match wins.
            for (Vehicle v : a.getVehicles()) {
                if (vehicleId.equals(v.getId())) {
                    vehicle = v;
                }
            }
        }
        // The new vehicle is attached to the assignment so that saving stores it as the
        // assignment's own vehicle.
        if (vehicle == null) {
            vehicle = new Vehicle();
            a.setVehicle(vehicle);
        }
        licensePlate.setText(vehicle.getLicensePlate());
        make.setText(vehicle.getMake());
        model.setText(vehicle.getModel());
        vin.setText(vehicle.getVin());
        color.setText(vehicle.getColor());
    }

    private void save() {
        // A tap on save before the assignment has loaded does nothing.
        if (assignment == null) {
            return;
        }
        apply(vehicle);
        // A tour vehicle is also the assignment's own vehicle when the ids match: that one is read first.
        Vehicle own = assignment.getVehicle();
        // The identity check skips the case where both are the same object, which apply already
        // updated.
        if (own != null && own != vehicle && Objects.equals(own.getId(), vehicle.getId())) {
            apply(own);
        }
        Assignment a = assignment;
        app.getAppExecutors().networkIO().execute(() -> {
            // Stored in the database and then handed to the data store, both on the network pool.
            // The screen reports RESULT_OK and closes without waiting for either.
            app.getDatabase().assignmentModel().insertOrReplace(a);
            app.getDataStore().persistModel(orderId, a, Assignment.class, a.getId());
        });
        setResult(RESULT_OK);
        finish();
    }

    /**
     * Each field is trimmed; an empty field stores an empty string, not null.
     */
    private void apply(Vehicle v) {
        v.setLicensePlate(licensePlate.getText().toString().trim());
        v.setMake(make.getText().toString().trim());
        v.setModel(model.getText().toString().trim());
        v.setVin(vin.getText().toString().trim());
        v.setColor(color.getText().toString().trim());
    }
}
