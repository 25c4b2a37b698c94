/*
 * Robolectric UI tests for MainActivity. Each test logs in as "fahrer" or "dispo" against the test
 * backend, drives the drawer, list rows and dialogs through the private helpers, and checks
 * sections, backend requests, database rows, toasts and started intents. main() moves every
 * order's target date a day ahead before startMain, and m holds the activity the helpers act on.
 * dialog(), tap() and several assertions poll with idleUntil, because database and network results
 * arrive from background threads.
 */
package de.belsara.cargo.app.activities;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.navigation.NavigationView;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.fragments.*;
import de.belsara.common_libs.activities.*;
import de.belsara.common_libs.fragments.*;
import de.belsara.common_libs.fragments.orderlist.OrderArchiveListFragment;
import de.belsara.common_libs.models.*;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.viewmodel.MainViewModel;
import de.belsara.common_libs.views.EnumFieldView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {
    /**
     * The activity under test. defaultSectionFollowsCurrentOrderOrTour replaces it with a second
     * instance.
     */
    private MainActivity m;

    @Test
    public void startLoginAndLogoutWarnsAboutUnsyncedFiles() throws Exception {
        // Without a session, MainActivity finishes as soon as it is created and opens the login
        // screen.
        assertTrue(buildActivity(MainActivity.class).create().get().isFinishing());
        assertNotNull(started(LoginActivity.class.getName()));
        main("fahrer");
        assertEquals(m.getString(R.string.order_list), m.getSupportActionBar().getTitle());
        FileData file = new FileData();
        file.setOrderId(1L);
        // An unsent file row makes logout show the warning about untransferred data first.
        background(() -> app.getDatabase().fileDataDao().insert(file));
        nav(R.id.action_logout);
        assertTrue(message().startsWith("Sie haben nicht übertragene Daten!"));
        // Declining the warning leads to the plain logout question, and confirming that one logs
        // out.
        button(BUTTON_NEGATIVE);
        assertEquals(m.getString(R.string.message_logout), message());
        button(BUTTON_POSITIVE);
        assertFalse(app.getState().isLoggedIn());
        assertTrue(m.isFinishing());
        assertNotNull(started(LoginActivity.class.getName()));
    }

    @Test
    public void drawerSectionsOpen() throws Exception {
        main("fahrer");
        nav(R.id.section_dashboard);
        assertTrue(section() instanceof OrderListFragment);
        // ids and types are paired by index. section_list comes last and returns to the order
        // list.
        int[] ids = {R.id.section_tour_list, R.id.section_conversations, R.id.section_files,
                R.id.section_order_archive, R.id.section_shift_schedule, R.id.section_list};
        Class<?>[] types = {TourListFragment.class, ConversationListFragment.class, FileListFragment.class,
                OrderArchiveListFragment.class, ShiftScheduleFragment.class, OrderListFragment.class};
        for (int i = 0; i < ids.length; i++) {
            nav(ids[i]);
            assertSame(types[i], section().getClass());
        }
        TextView badge = (TextView) menu().findItem(R.id.section_conversations).getActionView();
        // Waits until the conversations item's action view shows "1".
        idleUntil(() -> "1".contentEquals(badge.getText()));
    }

    @Test
    public void defaultSectionFollowsCurrentOrderOrTour() throws Exception {
        // The operator has a current order on the backend before login, so the main screen must
        // open the Dashboard.
        backend.objects("OperatorUser").get(0).put("currentOrderId", 2);
        main("fahrer");
        assertTrue(section() instanceof Dashboard);
        OperatorUser op = operator();
        op.setCurrentOrderId(null);
        op.setCurrentTourId(1L);
        // The operator row now has only a current tour, so a newly built main screen must pick
        // TourDashboard.
        background(() -> { app.getDatabase().operatorUserModel().insertOrReplace(op); return null; });
        m = buildActivity(MainActivity.class).setup().get();
        idleUntil(() -> section() instanceof TourDashboard);
    }

    @Test
    public void setCurrentOrderStartsItAndEndedOrderIsRefused() throws Exception {
        main("fahrer");
        tap("WO-2026-0001");
        // Tapping the row opens a dialog with two actions.
        assertEquals(2, dialog().getListView().getCount());
        startOrder();
        idleUntil(() -> section() instanceof Dashboard);
        assertTrue(backend.requests().contains("POST Self/currentOrder/1"));
        assertEquals(1L, (long) operator().getCurrentOrderId());
        assertEquals("NOT_INTERRUPTED", interrupted(1L));
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "de.belsara.action.ORDER_START".equals(i.getAction())));
        // a later write to the operator row leaves the section the user chose
        nav(R.id.section_tour_list);
        int[] seen = {0};
        // Counts emissions. A count above 1 means the rewritten row reached the view model after
        // its first value, and the chosen section must still stay.
        new ViewModelProvider(m).get(MainViewModel.class).getCurrentOperator().observeForever(o -> seen[0]++);
        OperatorUser op = operator();
        background(() -> { app.getDatabase().operatorUserModel().insertOrReplace(op); return null; });
        idleUntil(() -> seen[0] > 1);
        assertTrue(section() instanceof TourListFragment);
        // Order 3 must be refused locally with a toast, and no request may reach the backend.
        m.onAction("action_set_current_order", background(() -> app.getDatabase().orderModel().find(3L)));
        assertEquals("Auftrag bereits beendet!", ShadowToast.getTextOfLatestToast());
        assertFalse(backend.requests().contains("POST Self/currentOrder/3"));
    }

    @Test
    public void dispatcherShowsDetailsAndAssignsOnlyCreatedOrders() throws Exception {
        main("dispo");
        pick("WO-2026-0002", R.string.show_order_details);
        assertEquals(2L, started(OrderDetailActivity.class.getName()).getLongExtra("order_id", 0));
        pick("WO-2026-0002", R.string.assign);
        // Order 2 cannot be assigned and gets a toast, while order 4 opens the dispatch screen.
        assertEquals("Ungültiger Status", ShadowToast.getTextOfLatestToast());
        pick("WO-2026-0004", R.string.assign);
        assertEquals(4L, started(OrderDispatchActivity2.class.getName()).getLongExtra("order_id", 0));
    }

    @Test
    public void startTourOpensTheTourDashboard() throws Exception {
        main("fahrer");
        nav(R.id.section_tour_list);
        tap("Überführung Autohäuser Schmidt/Meier");
        choose("Starten");
        idleUntil(() -> section() instanceof TourDashboard);
        assertTrue(backend.requests().contains("POST Self/currentTour/1"));
        assertEquals(1L, (long) operator().getCurrentTourId());
    }

    @Test
    public void operatorStatusIsSentAndTheHeaderFollowsTheLog() throws Exception {
        main("fahrer");
        TextView extra = m.findViewById(R.id.operator_extra_work);
        status("Sonderarbeit");
        choose(m.getString(R.string.extra_work_office));
        // The status intent is only recorded, not run, so sync() runs it by hand before the header
        // can update.
        sync();
        idleUntil(() -> extra.getVisibility() == View.VISIBLE && "Büro".contentEquals(extra.getText()));
        // The backend receives "WS" for extra work. After "Frei" the local row holds "WB".
        assertEquals("WS", backend.objects("OperatorUser").get(0).path("statusId").asText());
        status("Frei");
        sync();
        idleUntil(() -> extra.getVisibility() == View.GONE);
        assertEquals("WB", operator().getStatusId());
    }

    @Test
    public void nightModeSettingsAndRefresh() throws Exception {
        main("fahrer");
        // Clicking the item's action view turns night mode on. Selecting the same menu item turns
        // it off again.
        menu().findItem(R.id.action_toggle_night_mode).getActionView().performClick();
        assertTrue(app.getBooleanPreference("NIGHT_MODE_ENABLED", false));
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        nav(R.id.action_toggle_night_mode);
        assertFalse(app.getBooleanPreference("NIGHT_MODE_ENABLED", true));
        nav(R.id.action_settings);
        assertNotNull(started(SettingsActivity.class.getName()));
        nav(R.id.action_device_settings);
        assertEquals(app.getPackageName(), started(Settings.ACTION_APP_NOTIFICATION_SETTINGS).getStringExtra(Settings.EXTRA_APP_PACKAGE));
        nav(R.id.refresh);
        assertNotNull(service(SyncService.ACTION_INIT_RESOURCES));
    }

    @Test
    public void startOrderRules() throws Exception {
        main("fahrer");
        // Order 2 is ended only on the backend. The app still offers to start it, the server
        // answers 409 and the section does not change.
        backend.objects("Order").get(1).put("statusId", "END");
        pick("WO-2026-0002", R.string.set_current_order);
        button(BUTTON_POSITIVE);
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Error sending current Order: 409"));
        assertTrue(section() instanceof OrderListFragment);
        tap("WO-2026-0001");
        startOrder();
        idleUntil(() -> section() instanceof Dashboard);
        // Once order 1 is started, assignment 2 is expected to be marked PAUSED.
        assertEquals("PAUSED", interrupted(2L));
        nav(R.id.section_list);
        pick("WO-2026-0001", R.string.set_current_order);
        button(BUTTON_POSITIVE);
        // Choosing the order that is already current is refused with a toast, and the Dashboard
        // stays.
        idleUntil(() -> "Auftrag ist schon aktueller Auftrag!".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(section() instanceof Dashboard);
        OperatorUser op = operator();
        op.setCurrentOrderId(null);
        background(() -> { app.getDatabase().operatorUserModel().insertOrReplace(op); return null; });
        // Clearing the current order in the database alone must bring back the order list.
        idleUntil(() -> section() instanceof OrderListFragment);
    }

    @Test
    public void statusCancelAndLogoutRules() throws Exception {
        main("fahrer");
        status("Sonderarbeit");
        // Cancelling the status dialog keeps "WO", and no status intent is started.
        button(BUTTON_NEGATIVE);
        assertEquals("WO", ((EnumFieldView) m.findViewById(R.id.operator_status)).getValue());
        assertNull(service(SyncService.ACTION_SET_OPERATOR_STATUS));
        AttachmentUploadStatus upload = new AttachmentUploadStatus();
        // While an upload is pending, confirming logout opens the file list instead of logging
        // out.
        upload.setId(background(() -> app.getDatabase().attachmentUploadStatusDao().insert(upload)));
        nav(R.id.action_logout);
        button(BUTTON_POSITIVE);
        assertTrue(section() instanceof FileListFragment);
        assertEquals(m.getString(R.string.file_list), m.getSupportActionBar().getTitle());
        // Once the upload is marked done, logout asks the plain question. Nothing is confirmed, so
        // the session stays.
        background(() -> { app.getDatabase().attachmentUploadStatusDao().markUploaded(upload.getId()); return null; });
        nav(R.id.action_logout);
        assertEquals(m.getString(R.string.message_logout), message());
        assertTrue(app.getState().isLoggedIn());
    }

    private void main(String user) throws Exception {
        // 86 400 000 ms is 24 hours, so starting an order asks to confirm an appointment more than
        // an hour ahead, which startOrder answers.
        backend.objects("Order").forEach(o -> o.put("targetDate", System.currentTimeMillis() + 86400000L));
        m = startMain(user).get();
    }

    private Fragment section() {
        return m.getSupportFragmentManager().findFragmentById(R.id.section_content);
    }

    private Menu menu() {
        return ((NavigationView) m.findViewById(R.id.nav_view)).getMenu();
    }

    private void nav(int id) {
        // Acts as if the drawer item were selected. idle runs the fragment transaction it
        // triggers.
        menu().performIdentifierAction(id, 0);
        idle();
    }

    private OperatorUser operator() throws Exception {
        return background(() -> app.getDatabase().operatorUserModel().find(1L));
    }

    private String interrupted(Long assignmentId) throws Exception {
        return background(() -> app.getDatabase().assignmentModel().find(assignmentId).getInterruptedType());
    }

    private AlertDialog dialog() throws Exception {
        // Waits until some dialog is showing, then uses the most recent one.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private String message() throws Exception {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }

    private void button(int which) throws Exception {
        dialog().getButton(which).performClick();
        idle();
    }

    private void choose(String label) throws Exception {
        ListView list = dialog().getListView();
        for (int i = 0; i < list.getCount(); i++) {
            // Items are matched by their text. fail reports a label that is missing.
            if (label.equals(list.getItemAtPosition(i).toString())) {
                list.performItemClick(null, i, i);
                idle();
                return;
            }
        }
        fail(label);
    }

    /** Set current order, then confirm the appointment more than an hour ahead. */
    private void startOrder() throws Exception {
        choose(m.getString(R.string.set_current_order));
        button(BUTTON_POSITIVE);
    }

    private void pick(String row, int action) throws Exception {
        tap(row);
        choose(m.getString(action));
    }

    private void status(String label) throws Exception {
        // Clicking the status field opens its choice dialog.
        m.findViewById(R.id.operator_status).performClick();
        choose(label);
    }

    private void tap(String title) throws Exception {
        RecyclerView list = section().requireView().findViewById(R.id.main_list);
        View[] row = new View[1];
        idleUntil(() -> {
            // RecyclerView only creates rows on layout, so every poll measures and lays out at
            // 1080x4000 px until rows from the loaded data show up.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            for (int i = 0; i < list.getChildCount(); i++) {
                View c = list.getChildAt(i);
                // If several rows have the same title, the last one found is tapped.
                if (title.contentEquals(((TextView) c.findViewById(R.id.item_title)).getText())) row[0] = c;
            }
            return row[0] != null;
        });
        row[0].performClick();
        idle();
    }

    /** Runs the started status intent as the service would. */
    private void sync() throws Exception {
        Intent intent = service(SyncService.ACTION_SET_OPERATOR_STATUS);
        // The action runs off the main thread and must report success.
        assertTrue(background(() -> SyncService.handleAction(app, intent)));
    }

    private Intent started(String classOrAction) {
        // Takes started intents off the queue until one matches. Intents skipped on the way are
        // gone for later calls, and null means none matched.
        for (Intent i; (i = shadowOf(app).getNextStartedActivity()) != null; ) {
            if (classOrAction.equals(i.getAction()) || i.getComponent() != null && classOrAction.equals(i.getComponent().getClassName())) return i;
        }
        return null;
    }

    private Intent service(String action) {
        // The same, for started services, matched by action only.
        for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) {
            if (action.equals(i.getAction())) return i;
        }
        return null;
    }
}
