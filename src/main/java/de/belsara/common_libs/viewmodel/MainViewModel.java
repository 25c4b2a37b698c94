package de.belsara.common_libs.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MediatorLiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.Transformations;

import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.ApiResult;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.OperatorStatusLog;
import de.belsara.common_libs.models.OperatorUser;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.PerformedServiceItem;
import de.belsara.common_libs.models.container.OrderComplete;
import de.belsara.common_libs.models.container.OrderWorkflowState;
import de.belsara.common_libs.state.WorkflowManager;

/**
 * Activity-wide data of the main screen, all from the database except the performed service items:
 * the logged-in operator, its current order (following the operator's currentOrderId), that
 * order's workflow state, status logs and form entries, the last operator status log and the
 * number of unread messages.
 */
public class MainViewModel extends AndroidViewModel {
    private static final String TAG = "MainViewModel";

    private final CargoApplication app;
    private final AppDatabase db;
    private final LiveData<OperatorUser> currentOperator;
    private final LiveData<Long> currentOrderId;
    private final LiveData<OrderComplete> currentOrder;
    private final LiveData<List<OrderStatusLog>> currentOrderStatusLogs;
    private final MediatorLiveData<OrderWorkflowState> workflowState = new MediatorLiveData<>();
    private final LiveData<List<OrderStatusLog>> notPersistedStatusLogs;
    private final LiveData<List<FreeFormEntry>> freeFormEntries;
    private LiveData<OperatorStatusLog> lastOperatorStatusLog;
    private LiveData<Integer> newMessageCount;
    private MutableLiveData<ApiResult<List<PerformedServiceItem>>> performedServiceItems;
    private Long performedOrderId;

    public MainViewModel(@NonNull Application application) {
        super(application);
        app = (CargoApplication) application;
        db = app.getDatabase();
        currentOperator = db.operatorUserModel().findAsync(app.getOperatorId());
        currentOrderId = Transformations.distinctUntilChanged(
                Transformations.map(currentOperator, op -> op == null ? null : op.getCurrentOrderId()));
        currentOrder = Transformations.switchMap(currentOrderId,
                id -> id == null ? new MutableLiveData<>(null) : db.orderModel().findCompleteAsync(id));
        currentOrderStatusLogs = Transformations.switchMap(currentOrderId,
                id -> id == null ? new MutableLiveData<>(null) : db.orderModel().getStatusLogsAsync(id));
        notPersistedStatusLogs = Transformations.switchMap(currentOrderId,
                id -> id == null ? new MutableLiveData<>(null) : db.orderModel().getNotPersistedStatusLogsAsync(id));
        freeFormEntries = Transformations.switchMap(currentOrderId,
                id -> id == null ? new MutableLiveData<>(null) : db.freeFormEntryModel().findForOrderAsync(id));
        workflowState.addSource(currentOrder, o -> updateWorkflowState());
        workflowState.addSource(currentOrderStatusLogs, l -> updateWorkflowState());
    }

    /** Rebuilds the workflow state on the disk thread (the workflow may be read from the db). */
    private void updateWorkflowState() {
        final OrderComplete order = currentOrder.getValue();
        final List<OrderStatusLog> logs = currentOrderStatusLogs.getValue();
        if (order == null || order.order == null) {
            workflowState.setValue(null);
            return;
        }
        app.getAppExecutors().diskIO().execute(() -> {
            OrderWorkflowState state = new OrderWorkflowState();
            state.statusLogList = logs;
            if (order.assignment != null && !order.assignment.isEmpty()) {
                WorkflowManager manager = WorkflowManager.getInstance();
                state.workflow = manager.getWorkflow(app, order.assignment.get(0).getType());
                if (state.workflow != null) {
                    state.currentStatus = manager.getWorkflowStatus(state.workflow, order.order.getStatusId());
                }
            }
            workflowState.postValue(state);
        });
    }

    public LiveData<OperatorUser> getCurrentOperator() {
        return currentOperator;
    }

    public LiveData<OrderComplete> getCurrentOrder() {
        return currentOrder;
    }

    public LiveData<OrderWorkflowState> getCurrentOrderWorkflowState() {
        return workflowState;
    }

    /** Status logs of the current order that were not yet sent to the backend. */
    public LiveData<List<OrderStatusLog>> getNotPersistedCurrentOrderStatusLogs() {
        return notPersistedStatusLogs;
    }

    public LiveData<List<FreeFormEntry>> getCurrentOrderFreeFormEntries() {
        return freeFormEntries;
    }

    public LiveData<OperatorStatusLog> getLastOperatorStatusLog() {
        if (lastOperatorStatusLog == null) {
            lastOperatorStatusLog = db.operatorStatusLogModel().getLastAsync(app.getOperatorId());
        }
        return lastOperatorStatusLog;
    }

    /** The number of unread messages; the same instance on every call. */
    public LiveData<Integer> getNewMessageCountLiveData() {
        if (newMessageCount == null) {
            newMessageCount = db.messageModel().getUnreadCountAsync();
        }
        return newMessageCount;
    }

    /**
     * Loads the order's performed service items from the backend (GET PerformedServiceItem?orderId=..):
     * emits LOADING, then SUCCESS or ERROR. A null order id emits nothing. The LiveData is kept
     * for the order, so {@link #reloadPerformedServiceItems} loads it again.
     */
    public LiveData<ApiResult<List<PerformedServiceItem>>> getPerformedServiceItems(Long orderId) {
        performedServiceItems = new MutableLiveData<>();
        performedOrderId = orderId;
        reloadPerformedServiceItems(orderId);
        return performedServiceItems;
    }

    /** Main thread: loads the LiveData last handed out for this order again (new items were posted). */
    public void reloadPerformedServiceItems(Long orderId) {
        MutableLiveData<ApiResult<List<PerformedServiceItem>>> result = performedServiceItems;
        if (orderId == null || result == null || !orderId.equals(performedOrderId)) {
            return;
        }
        result.setValue(ApiResult.loading());
        app.getAppExecutors().networkIO().execute(() -> {
            try {
                result.postValue(ApiResult.success(app.getBackend().getList("PerformedServiceItem?orderId=" + orderId, PerformedServiceItem.class)));
            } catch (Backend.BackendException e) {
                Log.e(TAG, "getPerformedServiceItems", e);
                result.postValue(ApiResult.error(e));
            }
        });
    }
}
