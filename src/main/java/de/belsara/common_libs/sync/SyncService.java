/*
 * Runs the app's background sync with the backend: the static starters pack an action string and
 * its extras into an intent, start() sends it within the app's own package, and onHandleIntent
 * passes it to handleAction, which JobSchedulerService also calls directly from its own worker
 * thread. handleAction picks the matching static method by action string and turns its outcome
 * into a boolean. All work goes through the shared CargoApplication: its backend, Room database,
 * data store and preferences. Backend failures and unknown model names are caught and logged, and
 * make handleAction return false; only a failed operator status also shows a toast.
 */
package de.belsara.common_libs.sync;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Assignment;
import de.belsara.common_libs.models.Branch;
import de.belsara.common_libs.models.Contact;
import de.belsara.common_libs.models.Contractor;
import de.belsara.common_libs.models.Conversation;
import de.belsara.common_libs.models.FreeForm;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.Location;
import de.belsara.common_libs.models.Message;
import de.belsara.common_libs.models.OperatorStatusLog;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.RescueVehicle;
import de.belsara.common_libs.models.ResultStatus;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;
import de.belsara.common_libs.models.Workflow;
import de.belsara.common_libs.models.enums.OperatorStatus;
import de.belsara.common_libs.state.WorkflowManager;
import okhttp3.MediaType;

/**
 * Background synchronisation with the backend. The static {@code startAction…} helpers start this
 * service; {@link #handleAction(Context, Intent)} runs the same work synchronously (off the main
 * thread), e.g. from JobSchedulerService.
 */
public class SyncService extends IntentService {
    private static final String TAG = "SyncService";

    public static final MediaType JSON = Backend.JSON;

    public static final String ACTION_REGISTER_TOKEN = "de.belsara.common_libs.sync.action.REGISTER_TOKEN";
    public static final String ACTION_INIT_RESOURCES = "de.belsara.common_libs.sync.action.INIT_RESOURCES";
    public static final String ACTION_SET_OPERATOR_STATUS = "de.belsara.common_libs.sync.action.SET_OPERATOR_STATUS";
    public static final String ACTION_SET_ORDER_RESULT_STATUS = "de.belsara.common_libs.sync.action.SET_ORDER_RESULT_STATUS";
    public static final String ACTION_PERSIST_MODEL = "de.belsara.common_libs.sync.action.PERSIST_MODEL";
    public static final String ACTION_UPLOAD_ORDER_STATUS = "de.belsara.cargo.app.sync.action.upload.order.status";

    public static final String EXTRA_OPERATOR_STATUS = "operator_status";
    /**
     * Read back with default 0, so a missing extra means the same as no extra work.
     */
    public static final String EXTRA_EXTRA_WORK_ID = "extra_work_id";
    public static final String EXTRA_ORDER_ID = "order_id";
    public static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    public static final String EXTRA_RESULT_STATUS = "result_status";
    public static final String EXTRA_MODEL_NAME = "model_name";
    public static final String EXTRA_MODEL_ID = "model_id";

    public SyncService() {
        super("SyncService");
    }

    public static void startActionRegisterToken(Context context) {
        start(context, new Intent(ACTION_REGISTER_TOKEN));
    }

    public static void startActionInitResources(Context context) {
        start(context, new Intent(ACTION_INIT_RESOURCES));
    }

    /** extraWorkId is an OperatorExtraWork id, 0 for none. */
    public static void startActionSetOperatorStatus(Context context, OperatorStatus status, int extraWorkId) {
        // The enum is sent by name and rebuilt with OperatorStatus.valueOf in handleAction, so the
        // name must match a constant exactly.
        start(context, new Intent(ACTION_SET_OPERATOR_STATUS)
                .putExtra(EXTRA_OPERATOR_STATUS, status.name())
                .putExtra(EXTRA_EXTRA_WORK_ID, extraWorkId));
    }

    public static void startActionSetOrderResultStatus(Context context, Long orderId, Long assignmentId, String resultStatus) {
        // Boxed Long ids go into the intent as Serializable values; handleAction reads them back
        // through longExtra.
        start(context, new Intent(ACTION_SET_ORDER_RESULT_STATUS)
                .putExtra(EXTRA_ORDER_ID, orderId)
                .putExtra(EXTRA_ASSIGNMENT_ID, assignmentId)
                .putExtra(EXTRA_RESULT_STATUS, resultStatus));
    }

    /** modelName is the simple class name of a model, e.g. "Order". */
    public static void startActionPersistModel(Context context, Long orderId, String modelName, Long modelId) {
        // The class is looked up as de.belsara.common_libs.models plus this name, so "Order"
        // resolves to de.belsara.common_libs.models.Order.
        start(context, new Intent(ACTION_PERSIST_MODEL)
                .putExtra(EXTRA_ORDER_ID, orderId)
                .putExtra(EXTRA_MODEL_NAME, modelName)
                .putExtra(EXTRA_MODEL_ID, modelId));
    }

    /**
     * Since Android 5.0 startService rejects implicit intents; setting the package makes the
     * intent explicit, while the action still picks the component.
     */
    private static void start(Context context, Intent intent) {
        // The app's subclass (AppSyncService) takes these actions through its manifest intent filter.
        context.startService(intent.setPackage(context.getPackageName()));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService calls this on its single worker thread, one intent at a time; the boolean
        // result of handleAction is not used on this path.
        if (intent != null) {
            handleAction(this, intent);
        }
    }

    /** Runs the work of an intent built by the starters above. Blocking. Returns whether it worked. */
    public static boolean handleAction(Context context, Intent intent) {
        // The application object must be a CargoApplication, or this cast throws
        // ClassCastException.
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        // String.valueOf turns a null action into "null", which reaches the default branch instead
        // of throwing NullPointerException in the string switch.
        String action = String.valueOf(intent.getAction());
        try {
            switch (action) {
                case ACTION_REGISTER_TOKEN:
                    registerToken(app);
                    return true;
                case ACTION_INIT_RESOURCES:
                    initResources(app);
                    return true;
                case ACTION_SET_OPERATOR_STATUS:
                    setOperatorStatus(app, OperatorStatus.valueOf(intent.getStringExtra(EXTRA_OPERATOR_STATUS)),
                            intent.getIntExtra(EXTRA_EXTRA_WORK_ID, 0));
                    return true;
                case ACTION_SET_ORDER_RESULT_STATUS:
                    return setOrderResultStatus(app, longExtra(intent, EXTRA_ORDER_ID), longExtra(intent, EXTRA_ASSIGNMENT_ID),
                            intent.getStringExtra(EXTRA_RESULT_STATUS));
                case ACTION_PERSIST_MODEL:
                    // An unknown name throws ClassNotFoundException, which is caught below and
                    // yields false.
                    Class<?> cls = Class.forName("de.belsara.common_libs.models." + intent.getStringExtra(EXTRA_MODEL_NAME));
                    return app.getDataStore().persistModel(longExtra(intent, EXTRA_ORDER_ID), cls, longExtra(intent, EXTRA_MODEL_ID));
                case ACTION_UPLOAD_ORDER_STATUS:
                    return uploadOrderStatusLogs(app);
                default:
                    Log.e(TAG, "Unknown action " + action);
                    return false;
            }
        } catch (Backend.BackendException e) {
            // After either catch, control reaches the final return false; for JOB_SYNC_ACTION,
            // JobSchedulerService turns that false into a retry request.
            Log.e(TAG, action + " failed: " + e.getCode() + " " + e.getStatusMessage(), e);
            if (ACTION_SET_OPERATOR_STATUS.equals(action)) {
                // The text is built on this worker thread; the toast itself must be shown on the
                // main thread, so it is posted to the main-thread executor.
                String text = app.getString(R.string.operator_status_failed, e.getStatusMessage());
                app.getAppExecutors().mainThread().execute(() -> Toast.makeText(app, text, Toast.LENGTH_LONG).show());
            }
        } catch (ClassNotFoundException e) {
            Log.e(TAG, "Unknown model", e);
        }
        return false;
    }

    private static Long longExtra(Intent intent, String name) {
        // hasExtra distinguishes "not sent" (null) from a sent value. An extra put with a null
        // Long is still present, so it comes back as 0, not null.
        return intent.hasExtra(name) ? intent.getLongExtra(name, 0) : null;
    }

    /** Sends the push token of this installation (if there is one) to the backend. */
    public static void registerToken(CargoApplication app) throws Backend.BackendException {
        String token;
        // A RuntimeException from getAppInstanceId counts as "no token": the method returns
        // normally, and handleAction reports success without any request.
        try {
            token = app.getAppInstanceId();
        } catch (RuntimeException e) {
            Log.w(TAG, "No push token", e);
            return;
        }
        if (token == null) {
            return;
        }
        Map<String, Object> body = new HashMap<>();
        body.put("token", token);
        body.put("operatorId", app.getOperatorId());
        body.put("appId", app.getAppId());
        body.put("appVersion", app.getAppVersion());
        // The null response type means no response body is read; only a thrown BackendException
        // signals failure.
        app.getBackend().post("Token", body, null);
    }

    /**
     * Loads everything the screens show into the database: the operator, the company properties,
     * the operator's orders (all orders for dispatchers) with assignments and status logs, tours,
     * master data, forms, conversations and the last operator status. Blocking.
     */
    @SuppressWarnings("unchecked")
    public static void initResources(CargoApplication app) throws Backend.BackendException {
        Backend backend = app.getBackend();
        AppDatabase db = app.getDatabase();

        OperatorUser self = backend.get("Self", OperatorUser.class);
        // A missing user becomes a BackendException with code 0, so handleAction logs it and
        // returns false before anything is written.
        if (self == null) {
            throw new Backend.BackendException(0, "Kein Benutzer", null);
        }
        db.operatorUserModel().insertOrReplace(self);
        app.setCompanyProperties(backend.get("Self/company", Map.class));

        // Dispatchers get an empty suffix and thus every order and tour; any other operator, e.g.
        // id 42, queries "Order?operatorId=42" and "Tour?operatorId=42".
        String mine = self.isDispatcher() ? "" : "?operatorId=" + self.getId();
        // What the backend no longer gives (e.g. an order given to another operator) leaves the lists.
        List<Order> orders = backend.getList("Order" + mine, Order.class);
        // Rows not in the fresh list are released first, and only then is the list inserted.
        // Reversing the order would not change which rows survive, but skipping the release would
        // keep stale orders on screen.
        db.orderModel().releaseAllExcept(self.getId(), orders.stream().map(Order::getId).collect(Collectors.toList()));
        db.orderModel().insertAll(orders);
        // Each order with an assignment costs one extra GET, and each order's status logs are
        // refreshed separately, so the request count grows with the number of orders.
        for (Order order : orders) {
            if (order.getAssignmentId() != null) {
                db.assignmentModel().insertOrReplace(backend.get("Assignment/" + order.getAssignmentId(), Assignment.class));
            }
            app.getDataStore().updateStatusLogsForOrder(db, order.getId());
        }
        List<Tour> tours = backend.getList("Tour" + mine, Tour.class);
        // Tours follow the same pattern as orders, except stale rows are deleted rather than
        // released. An assignment referenced by both an order and a tour is fetched twice, and
        // insertOrReplace keeps the last copy.
        db.tourDao().deleteAllExcept(tours.stream().map(Tour::getId).collect(Collectors.toList()));
        db.tourDao().insertAll(tours);
        for (Tour tour : tours) {
            if (tour.getAssignmentIds() != null) {
                for (Long id : tour.getAssignmentIds()) {
                    db.assignmentModel().insertOrReplace(backend.get("Assignment/" + id, Assignment.class));
                }
            }
        }
        // These lists are inserted without removing rows the backend no longer returns; only
        // orders, tours and conversations prune stale rows. The writes run one after another with
        // no surrounding transaction, so a BackendException partway leaves the tables already
        // written updated and the rest unchanged.
        db.tourStatusLogDao().insertAll(backend.getList("TourStatusLog", TourStatusLog.class));
        db.locationModel().insertAll(backend.getList("Location", Location.class));
        db.contactModel().insertAll(backend.getList("Contact", Contact.class));
        db.contractorModel().insertAll(backend.getList("Contractor", Contractor.class));
        db.branchModel().insertAll(backend.getList("Branch", Branch.class));
        db.rescueVehicleModel().insertAll(backend.getList("RescueVehicle", RescueVehicle.class));
        db.workflowModel().insertAll(backend.getList("Workflow", Workflow.class));
        WorkflowManager.getInstance().clearCache();
        db.freeFormModel().insertAll(backend.getList("FreeForm", FreeForm.class));
        db.freeFormEntryModel().insertAll(backend.getList("FreeFormEntry", FreeFormEntry.class));
        db.resultStatusModel().insertAll(backend.getList("ResultStatus", ResultStatus.class));
        List<Conversation> conversations = backend.getList("Conversation", Conversation.class);
        db.conversationModel().deleteAllExcept(conversations.stream().map(Conversation::getId).collect(Collectors.toList()));
        db.conversationModel().insertAll(conversations);
        db.messageModel().insertAll(backend.getList("Message", Message.class));
        // All of the operator's status logs: the DAO's getLastAsync picks the newest.
        db.operatorStatusLogModel().insertAll(backend.getList("OperatorStatusLog?operatorId=" + self.getId(), OperatorStatusLog.class));
    }

    /** Sends the operator's new status (POST Self/status) and stores it locally. Blocking. */
    public static void setOperatorStatus(CargoApplication app, OperatorStatus status, int extraWorkId) throws Backend.BackendException {
        OperatorStatusLog log = new OperatorStatusLog();
        log.setOperatorId(app.getOperatorId());
        log.setStatusId(status.name());
        log.setTimestamp(new Date());
        HashMap<String, Object> cargo = new HashMap<>();
        // Zero means no extra work, so the cargo map stays empty and is sent that way.
        if (extraWorkId != 0) {
            cargo.put("extraWorkId", extraWorkId);
        }
        log.setCargo(cargo);

        // The POST comes before any local write, so a BackendException leaves the database
        // untouched. When the backend returns a log, that copy is stored; otherwise the locally
        // built one is stored.
        OperatorStatusLog stored = app.getBackend().post("Self/status", log, OperatorStatusLog.class);
        AppDatabase db = app.getDatabase();
        db.operatorStatusLogModel().insertOrReplace(stored != null ? stored : log);
        OperatorUser operator = db.operatorUserModel().find(app.getOperatorId());
        // Before initResources has stored the operator row, there is nothing to update, and only
        // the log is written.
        if (operator != null) {
            operator.setStatusId(status.name());
            db.operatorUserModel().insertOrReplace(operator);
        }
    }

    /** Sets the result status of the order's assignment and persists the assignment. Blocking. */
    public static boolean setOrderResultStatus(CargoApplication app, Long orderId, Long assignmentId, String resultStatus) {
        // The assignment comes only from the local database; an unknown id returns false without
        // contacting the backend.
        Assignment assignment = app.getDatabase().assignmentModel().find(assignmentId);
        if (assignment == null) {
            Log.e(TAG, "No assignment " + assignmentId);
            return false;
        }
        assignment.setResultStatus(resultStatus);
        // The local row is saved before persistModel runs, so if persisting fails, the new result
        // status stays local and the method returns false.
        app.getDatabase().assignmentModel().insertOrReplace(assignment);
        return app.getDataStore().persistModel(orderId, assignment, Assignment.class, assignmentId);
    }

    /**
     * Uploads the order status logs stored as not synced (POST Order/{id}/status) and marks each
     * uploaded one as synced; once none is left pending, statuses are sent directly again
     * (STATUS_ASYNC false). Blocking. Returns false when one of them failed.
     */
    public static boolean uploadOrderStatusLogs(CargoApplication app) {
        AppDatabase db = app.getDatabase();
        boolean success = true;
        // Each log is posted on its own, and a failure only clears success, so later logs are
        // still tried.
        for (OrderStatusLog log : db.orderModel().getUnsyncedStatusLogs()) {
            try {
                OrderStatusLog stored = app.getBackend().post("Order/" + log.getOrderId() + "/status", log, OrderStatusLog.class);
                if (stored != null) {
                    // The backend's id replaces the log's id when a body comes back; either way
                    // the log is marked synced, keyed by its local id.
                    log.setId(stored.getId());
                }
                log.setSynced(true);
                db.orderModel().insertOrReplace(log);
            } catch (Backend.BackendException e) {
                Log.e(TAG, "Upload of status log " + log.getLocalId() + " failed: " + e.getStatusMessage(), e);
                success = false;
            }
        }
        // The list is queried again after the loop. If any upload failed, STATUS_ASYNC stays as it
        // was and this returns false; only when nothing is pending is it set to false.
        if (db.orderModel().getUnsyncedStatusLogs().isEmpty()) {
            app.setPreference("STATUS_ASYNC", false);
        }
        return success;
    }
}
