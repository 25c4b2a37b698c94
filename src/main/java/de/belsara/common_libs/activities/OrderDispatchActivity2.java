/*
 * Lets a dispatcher pick an operator for an order. onCreate fetches the operators from the backend
 * on the network executor and fills a TwoLineListAdapter on the main thread. If the fetch fails,
 * the list is cleared and the backend status message is shown instead. A tap goes through
 * confirmAssign, whose positive button calls assign. assign tells the backend first and only after
 * that succeeds writes the operator id into the locally stored order, then shows a toast and
 * closes the activity.
 */
package de.belsara.common_libs.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.io.IOException;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.fragments.TwoLineListAdapter;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;

/**
 * Lets a dispatcher assign an order to an operator: lists the operators from the backend
 * (GET OperatorUser); a tap asks for confirmation, then calls Backend.assignOperator and stores the
 * new operator id on the local order.
 */
public class OrderDispatchActivity2 extends AppCompatActivity {
    private static final String TAG = "OrderDispatchActivity2";
    private static final String EXTRA_ORDER_ID = "order_id";

    public static void dispatchOrder(Context context, Long orderId) {
        Intent intent = new Intent(context, OrderDispatchActivity2.class);
        intent.putExtra(EXTRA_ORDER_ID, orderId);
        context.startActivity(intent);
    }

    private CargoApplication app;
    private Long orderId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_main_list);
        setTitle(R.string.title_dispatch_order);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        app = (CargoApplication) getApplicationContext();
        // A missing extra gives -1, which is later passed to assignOperator and the local lookup
        // unchanged.
        orderId = getIntent().getLongExtra(EXTRA_ORDER_ID, -1);
        // The binder fills the title with the display name and the subtitle with the status or an
        // empty string; the badge view is left as the adapter provides it. The second argument is
        // the tap handler.
        TwoLineListAdapter<OperatorUser> adapter = new TwoLineListAdapter<>((op, title, subtitle, badge) -> {
            title.setText(name(op));
            subtitle.setText(op.getStatusId() == null ? "" : "Status: " + op.getStatusId());
        }, this::confirmAssign);
        adapter.attach(findViewById(android.R.id.content));

        app.getAppExecutors().networkIO().execute(() -> {
            try {
                List<OperatorUser> operators = app.getBackend().getList("OperatorUser", OperatorUser.class);
                app.getAppExecutors().mainThread().execute(() -> adapter.setItems(operators));
            } catch (Backend.BackendException e) {
                Log.e(TAG, "load operators", e);
                app.getAppExecutors().mainThread().execute(() -> {
                    // The status message is set as the empty text and the items are cleared with
                    // null, so the list shows the error instead of operators.
                    adapter.setEmptyText(e.getStatusMessage());
                    adapter.setItems(null);
                });
            }
        });
    }

    private static String name(OperatorUser op) {
        // Falls back to "Fahrer" plus the operator id when there is no user or no user name, e.g.
        // id 7 gives "Fahrer 7".
        return op.getUser() != null && op.getUser().getName() != null ? op.getUser().getName() : "Fahrer " + op.getId();
    }

    private void confirmAssign(OperatorUser operator) {
        new MaterialAlertDialogBuilder(this)
                .setTitle(R.string.title_dispatch_order)
                .setMessage("Auftrag an " + name(operator) + " zuweisen?")
                .setPositiveButton(R.string.assign, (d, w) -> assign(operator))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    private void assign(OperatorUser operator) {
        app.getAppExecutors().networkIO().execute(() -> {
            try {
                // If this call throws, nothing below it runs, so the local order stays unchanged
                // and the activity stays open behind the error toast.
                app.getBackend().assignOperator(orderId, operator.getId(), null);
                Order order = app.getDatabase().orderModel().find(orderId);
                // The order may not be stored locally; then only the backend records the new
                // operator.
                if (order != null) {
                    order.setOperatorId(operator.getId());
                    app.getDatabase().orderModel().insert(order);
                }
                // The toast and finish are posted only after the database write, so the local
                // order already holds the new operator id when the activity closes.
                app.getAppExecutors().mainThread().execute(() -> {
                    Toast.makeText(this, R.string.order_assigned, Toast.LENGTH_LONG).show();
                    finish();
                });
            } catch (IOException e) {
                Log.e(TAG, "assignOperator", e);
                app.getAppExecutors().mainThread().execute(() ->
                        Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show());
            }
        });
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}
