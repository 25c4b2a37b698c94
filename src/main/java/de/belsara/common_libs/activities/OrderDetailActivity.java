/*
 * Shows an order's details as a vertical list of label and value text pairs. onCreate reads the
 * order id from the intent and runs loadRows on the disk executor, because its database queries
 * block. It then posts the rows to showRows on the main thread, which adds two TextViews per row
 * to the container. From the client, contractor and assignment lists, only the first entry is
 * used.
 */
package de.belsara.common_libs.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.Target;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.util.Formatters;
import de.belsara.common_libs.util.Summary;

/** Read-only details of an order from the database: number, status, date, client, contractor, targets, vehicle. */
public class OrderDetailActivity extends AppCompatActivity {
    /**
     * Extra holding the order id as a long; showOrder writes it and onCreate reads it back.
     */
    private static final String EXTRA_ORDER_ID = "order_id";

    public static void showOrder(Context context, Long orderId) {
        Intent intent = new Intent(context, OrderDetailActivity.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    private LinearLayout container;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_order_detail);
        setTitle(R.string.title_order_details);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        // Looked up before the background load starts, so showRows, which runs later on the main
        // thread, has its target view.
        container = findViewById(R.id.detail_container);
        // When the extra is missing this yields -1, which is passed to the query unchanged.
        long orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        CargoApplication app = (CargoApplication) getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            List<String[]> rows = loadRows(app.getDatabase(), orderId);
            app.getAppExecutors().mainThread().execute(() -> showRows(rows));
        });
    }

    /** Label/value pairs of the order (blocking). */
    private List<String[]> loadRows(AppDatabase db, long orderId) {
        List<String[]> rows = new ArrayList<>();
        // When no order is found, a single row with the not-found text and an empty value is
        // returned, which showRows renders as "-".
        OrderComplete oc = db.orderModel().findComplete(orderId);
        if (oc == null || oc.order == null) {
            rows.add(new String[]{getString(R.string.order_not_found), ""});
            return rows;
        }
        rows.add(new String[]{getString(R.string.label_workorder_number), oc.order.getWorkorderNumber()});
        rows.add(new String[]{getString(R.string.label_order_status), oc.order.getStatusId()});
        rows.add(new String[]{getString(R.string.label_target_date), Formatters.format(oc.order.getTargetDate())});
        if (oc.client != null && !oc.client.isEmpty()) {
            Contact c = oc.client.get(0);
            // Fore and last name are joined with a space and trimmed. For example, "Anna" and null
            // give "Anna". Two nulls give an empty name, and the company name is then used if
            // present.
            String name = ((c.getForeName() == null ? "" : c.getForeName()) + " " + (c.getLastName() == null ? "" : c.getLastName())).trim();
            if (name.isEmpty() && c.getCompanyName() != null) {
                name = c.getCompanyName();
            }
            // A phone number, when present, goes on a second line of the same value instead of
            // becoming its own row.
            rows.add(new String[]{getString(R.string.label_order_client), name + (c.getPhoneNumber() == null ? "" : "\n" + c.getPhoneNumber())});
        }
        if (oc.contractor != null && !oc.contractor.isEmpty()) {
            rows.add(new String[]{getString(R.string.label_order_contractor), oc.contractor.get(0).getName()});
        }
        if (oc.assignment != null && !oc.assignment.isEmpty()) {
            Assignment a = oc.assignment.get(0);
            // One row per target, labelled by its type; a target without a location id gets an
            // empty value, shown as "-".
            for (Target t : a.getTargets()) {
                // Each target triggers its own blocking location query, which is why this method
                // must stay off the main thread.
                String location = t.getLocationId() == null ? "" : Summary.buildLocationSummary(db.locationModel().find(t.getLocationId()));
                rows.add(new String[]{Summary.targetLabel(t.getType()), location});
            }
            rows.add(new String[]{getString(R.string.label_order_vehicle), Summary.buildVehicleSummary(a.getVehicle())});
        }
        return rows;
    }

    private void showRows(List<String[]> rows) {
        for (String[] row : rows) {
            TextView label = new TextView(this);
            label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            label.setText(row[0]);
            // The 16 is raw pixels, not dp, and spaces each pair from the one above.
            label.setPadding(0, 16, 0, 0);
            TextView value = new TextView(this);
            value.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
            // Null or empty values become "-" so every label still has a visible value line
            // beneath it.
            value.setText(row[1] == null || row[1].isEmpty() ? "-" : row[1]);
            container.addView(label);
            container.addView(value);
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
