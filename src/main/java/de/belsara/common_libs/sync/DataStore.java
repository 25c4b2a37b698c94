package de.belsara.common_libs.sync;

import android.util.Log;

import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.Target;

/**
 * Sends changed models to the backend and keeps the local copies in step. All methods block, so
 * call them off the main thread.
 */
public class DataStore {
    private static final String TAG = "DataStore";

    private final CargoApplication app;

    public DataStore(CargoApplication app) {
        this.app = app;
    }

    /**
     * Sends the model to the backend collection named like its class (POST {cls simple name})
     * and stores the backend's answer locally (Order, Assignment, Location). Returns whether the
     * backend took it. A Target is sent as part of its order's assignment, which holds it locally.
     */
    public boolean persistModel(Long orderId, Object model, Class<?> cls, Long id) {
        if (model instanceof Target) {
            Order order = app.getDatabase().orderModel().find(orderId);
            return order != null && persistModel(orderId, Assignment.class, order.getAssignmentId());
        }
        if (model == null) {
            Log.e(TAG, "No " + cls.getSimpleName() + " " + id + " to persist (order " + orderId + ")");
            return false;
        }
        Object stored;
        try {
            stored = app.getBackend().post(cls.getSimpleName(), model, cls);
        } catch (Backend.BackendException e) {
            Log.e(TAG, "Persisting " + cls.getSimpleName() + " " + id + " of order " + orderId + " failed: " + e.getStatusMessage(), e);
            return false;
        }
        AppDatabase db = app.getDatabase();
        if (stored instanceof Order) {
            db.orderModel().insertOrReplace((Order) stored);
        } else if (stored instanceof Assignment) {
            db.assignmentModel().insertOrReplace((Assignment) stored);
        } else if (stored instanceof Location) {
            db.locationModel().insertOrReplace((Location) stored);
        }
        return true;
    }

    /** Like {@link #persistModel(Long, Object, Class, Long)}, reading the Order or Assignment from the database. */
    public boolean persistModel(Long orderId, Class<?> cls, Long id) {
        AppDatabase db = app.getDatabase();
        Object model = null;
        if (cls == Order.class) {
            model = db.orderModel().find(id);
        } else if (cls == Assignment.class) {
            model = db.assignmentModel().find(id);
        } else if (cls == Location.class) {
            model = db.locationModel().find(id);
        }
        return persistModel(orderId, model, cls, id);
    }

    /**
     * Replaces the order's uploaded status logs with the backend's (GET Order/{id}/status); logs
     * still waiting for upload stay.
     */
    public void updateStatusLogsForOrder(AppDatabase db, Long orderId) {
        List<OrderStatusLog> logs;
        try {
            logs = app.getBackend().getList("Order/" + orderId + "/status", OrderStatusLog.class);
        } catch (Backend.BackendException e) {
            Log.e(TAG, "Loading status logs of order " + orderId + " failed: " + e.getStatusMessage(), e);
            return;
        }
        db.runInTransaction(() -> {
            db.orderModel().deleteSyncedStatusLogs(orderId);
            db.orderModel().insertStatusLogs(logs);
        });
    }
}
