/*
 * Exercises the paths that move data between device and backend after a login. These are a sync
 * service intent handled directly, the job service running a queued upload, the workflow graph
 * built for an assignment type, and push messages handled by the messaging service. Each test
 * calls that code on a background thread or on a Robolectric-built service. It then checks the
 * backend's request log, the backend's stored objects and rows in the local database.
 */
package de.belsara.common_libs.sync;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.job.JobParameters;
import android.content.Intent;
import android.os.PersistableBundle;

import com.google.firebase.messaging.RemoteMessage;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.common_libs.messaging.CargoMessagingService;
import de.belsara.common_libs.models.OperatorStatusLog;
import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.models.enums.OperatorStatus;
import de.belsara.common_libs.state.WorkflowManager;
import de.belsara.common_libs.state.graph.WorkflowGraph;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

public class SyncTest extends AppTestBase {
    @Test
    public void operatorStatusReachesBackendAndLog() throws Exception {
        login("fahrer");
        // Clearing first makes getNextStartedService return the intent queued by the call below,
        // not one started earlier.
        shadowOf(app).clearStartedServices();
        SyncService.startActionSetOperatorStatus(app, OperatorStatus.WS, 2);
        Intent intent = shadowOf(app).getNextStartedService();
        // The intent is handled directly on a background thread instead of running the service,
        // and handleAction is expected to report true.
        assertTrue(background(() -> SyncService.handleAction(app, intent)));
        assertTrue(backend.requests().contains("POST Self/status"));
        OperatorStatusLog log = live(app.getDatabase().operatorStatusLogModel().getLastAsync(1L));
        assertEquals("WS", log.getStatusId());
        // The cargo value is read as a Number and converted, so it passes whether the parsed map
        // holds an Integer or a Long.
        assertEquals(2, ((Number) log.getCargo().get("extraWorkId")).intValue());
    }

    @Test
    public void statusLogJobUploadsUnsyncedLogs() throws Exception {
        login("fahrer");
        OrderStatusLog log = new OrderStatusLog();
        log.setOrderId(1L);
        log.setStatusId("ON_THE_WAY");
        log.setSynced(false);
        background(() -> { app.getDatabase().orderModel().insertOrReplace(log); return null; });
        PersistableBundle extras = new PersistableBundle();
        extras.putString(JobSchedulerService.ACTION_INTENT_KEY, SyncService.ACTION_UPLOAD_ORDER_STATUS);
        // JobParameters is built by reflection and its job id and extras fields are set directly.
        // The job service reads the action to run from ACTION_INTENT_KEY in those extras.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", JobSchedulerService.JOB_SYNC_ACTION);
        ReflectionHelpers.setField(params, "extras", extras);
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // Under the JobService contract, returning true means the work continues asynchronously.
        // The test therefore waits until the service reports the job finished, then checks that no
        // reschedule was requested.
        assertTrue(service.onStartJob(params));
        idleUntil(() -> shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertTrue(backend.requests().contains("POST Order/1/status"));
        assertTrue(background(() -> app.getDatabase().orderModel().getUnsyncedStatusLogs()).isEmpty());
    }

    @Test
    public void workflowSuccessorsAndLookups() throws Exception {
        login("fahrer");
        WorkflowManager m = WorkflowManager.getInstance();
        WorkflowGraph g = background(() -> m.getWorkflow(app, "TOWING"));
        // ARRIVED has three successors in the TOWING workflow, listed in this order. BIKE_STORED
        // leads only to END, and END or an unknown status gives an empty list rather than null.
        assertEquals("[VEHICLE_PLACED, VEHICLE_STORED, BIKE_STORED]", ids(g.getNextStatusForStatus("ARRIVED")));
        assertEquals("[END]", ids(g.getNextStatusForStatus("BIKE_STORED")));
        assertTrue(g.getNextStatusForStatus("END").isEmpty());
        assertTrue(g.getNextStatusForStatus("UNBEKANNT").isEmpty());
        assertEquals("Auf Anfahrt", m.getWorkflowStatus(g, "ON_THE_WAY").getName());
        assertNull(m.getWorkflowStatus(g, "UNBEKANNT"));
        // An unknown assignment type gives a null graph, while an unknown status in a known graph
        // gives null from getWorkflowStatus.
        assertNull(background(() -> m.getWorkflow(app, "UNBEKANNT")));
    }

    /**
     * Renders the status ids in list order, for example [END], so the order of successors is part
     * of each assertion.
     */
    private static String ids(List<WorkflowStatus> statuses) {
        return statuses.stream().map(WorkflowStatus::getStatusId).collect(Collectors.toList()).toString();
    }

    @Test
    public void pushMessagesChangeTrackingModeAndReloadTheLists() throws Exception {
        login("fahrer");
        RemoteMessage message = new RemoteMessage.Builder("cargo").addData("type", "OPERATOR_CHANGE_TRACKING_MODE")
                .addData("cargo", "{\"entityId\":1,\"trackingMode\":\"TRACK\"}").build();
        CargoMessagingService service = Robolectric.buildService(CargoMessagingService.class).create().get();
        background(() -> { service.onMessageReceived(message); return null; });
        assertEquals("TRACK", background(() -> app.getDatabase().operatorUserModel().find(1L)).getTrackingMode());
        // an operator this device does not store is left alone
        background(() -> { service.onMessageReceived(new RemoteMessage.Builder("cargo").addData("type", "OPERATOR_CHANGE_TRACKING_MODE")
                .addData("cargo", "{\"entityId\":5,\"trackingMode\":\"TRACK\"}").build()); return null; });
        // the reload after a push: an order and a tour given to another operator leave the device's lists
        backend.objects("Order").get(1).put("operatorId", 2);
        // objects() hands out the stored nodes themselves, so these puts change what the backend
        // answers on the next reload. In id order, index 1 is the second order and index 0 the
        // first tour.
        backend.objects("Tour").get(0).put("operatorId", 2);
        // The push names order 2, yet afterwards only order 1 is in operator 1's list and tour 1
        // is gone locally. Handling it therefore has to refetch the lists rather than only edit
        // the named order.
        RemoteMessage changed = new RemoteMessage.Builder("cargo").addData("type", "ORDER_CHANGE_DRIVER")
                .addData("cargo", "{\"entityId\":2,\"newOperator\":2}").build();
        background(() -> { service.onMessageReceived(changed); return null; });
        assertEquals("[1]", live(app.getDatabase().orderModel().findForOperatorAsync(1L, "END")).stream().map(Order::getId).collect(Collectors.toList()).toString());
        assertNull(background(() -> app.getDatabase().tourDao().find(1L)));
    }
}
