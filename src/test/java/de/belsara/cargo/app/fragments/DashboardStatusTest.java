/*
 * Robolectric tests of the dashboard's order-status flow against the backend stub. open(orderId,
 * status) seeds the order status and the current order, sets a fresh location fix and starts the
 * activity. Each test then presses the "Weiter" button and walks the dialogs that follow by their
 * visible text. It asserts on the request log, backend objects, the local database and the
 * action-bar title. Views and dialogs are found by their exact German labels through the tree
 * helpers at the end. SEND is the status upload request, so its absence from the log proves that a
 * transition was blocked.
 */
package de.belsara.cargo.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.location.Location;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.preference.PreferenceManager;

import com.fasterxml.jackson.databind.node.ObjectNode;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.sync.JobSchedulerService;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import backend.BackendStub;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowJobService;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DashboardStatusTest extends AppTestBase {
    /**
     * All tests use order 2, so this is the one request that shows a status was uploaded online.
     */
    private static final String SEND = "POST Order/2/status";
    private MainActivity main;

    @Test
    public void showsTheCurrentOrder() throws Exception {
        // The contact's last name and phone are removed; the test later asserts that a given name
        // is not shown.
        node("Contact", 3).putNull("lastName").putNull("phoneNumber");
        node("PerformedServiceItem", 1).put("orderId", 2);
        // An unknown branch id makes the dashboard show the invalid-branch warning that ends the
        // expected list.
        node("Order", 2).put("branchId", 99);
        open(2, "ON_THE_WAY");
        String[] shown = {"M-CD 5678 BMW 320d", "Pannenort, Rosenheimer Straße 145", "Kupplung defekt",
                "Fahrzeug steht in der Einfahrt", "Auf Anfahrt", "Einsatzort\nAbladeort", "Sabine Weber\n+49 89 1234560",
                "Schlüssel vorhanden\n*Ja", "Übergabeprotokoll (Pflicht)", "1 × Bergung", "Abschleppwagen 1\nM-RS 101",
                "Filialsitz nicht gültig!!"};
        // text() puts one TextView per line in layout order. So "Einsatzort\nAbladeort" needs
        // those two texts next to each other, and "*Ja" needs a checked toggle.
        idleUntil(() -> Arrays.stream(shown).allMatch(text(dash())::contains));
        assertFalse(text(dash()).contains("Jonas"));
        // a recreated view shows the service items again
        FragmentManager fm = main.getSupportFragmentManager();
        Fragment dashboard = fm.findFragmentById(R.id.section_content);
        // Detach and attach with commitNow destroy and rebuild the fragment's view synchronously,
        // which tests that the service items are loaded again.
        fm.beginTransaction().detach(dashboard).commitNow();
        fm.beginTransaction().attach(dashboard).commitNow();
        idleUntil(() -> text(dash()).contains("1 × Bergung"));
    }

    @Test
    public void oneSuccessorIsSentAndTheOrderFollows() throws Exception {
        // From ON_THE_WAY there is one successor, so the click sends ARRIVED without a selection
        // dialog.
        open(2, "ON_THE_WAY");
        click("Weiter");
        idleUntil(() -> "ARRIVED".equals(orderStatus()));
        assertTrue(backend.requests().contains(SEND));
        assertEquals("ARRIVED", node("Order", 2).get("statusId").asText());
    }

    @Test
    public void emptyInternalExtraOpensTheExtrasDialog() throws Exception {
        // An empty licence plate is a required internal extra. The dialog names the missing field,
        // and cancelling sends nothing.
        node("Assignment", 2).with("vehicle").put("licensePlate", "");
        open(2, "ON_THE_WAY");
        click("Weiter");
        press("Bitte zuerst beim Auftrag eintragen: Kennzeichen", "Abbrechen");
        assertFalse(backend.requests().contains(SEND));
    }

    @Test
    public void severalSuccessorsOpenTheSelectionAndMissingRequiredFormsBlock() throws Exception {
        // ARRIVED has several successors, so a list appears. A missing required form stops the
        // chosen transition with a toast.
        open(2, "ARRIVED");
        click("Weiter");
        choose("Fahrzeug abgestellt");
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Formulare nicht vollständig"));
        assertFalse(backend.requests().contains(SEND));
    }

    @Test
    public void optionalFormsAskAndExtrasAreCollected() throws Exception {
        // Linking form entry 1 to order 2 satisfies the required form. Only the optional damage
        // form is then asked about, followed by the extras dialog.
        node("FreeFormEntry", 1).put("orderId", 2);
        open(2, "ARRIVED");
        click("Weiter");
        choose("Fahrzeug abgestellt");
        press("Schadensprotokoll", "Ignorieren");
        Dialog extras = dialog("Angaben zum Status");
        idleUntil(() -> find(extras.getWindow().getDecorView(), v -> v instanceof EditText) != null);
        ((EditText) find(extras.getWindow().getDecorView(), v -> v instanceof EditText)).setText("84321");
        press("Angaben zum Status", "Akzeptieren");
        idleUntil(() -> "VEHICLE_PLACED".equals(orderStatus()));
        // The kilometer typed into the extras dialog travels in the last status log under
        // cargo.kilometer.
        assertEquals("84321", lastLog().path("cargo").path("kilometer").asText());
    }

    @Test
    public void storedVehicleWarnsOfTheTargetAsksAndFinishesTheOrder() throws Exception {
        node("FreeFormEntry", 1).put("orderId", 2);
        open(2, "ARRIVED");
        click("Weiter");
        choose("Fahrzeug verwahrt");
        // Storing the vehicle first warns of an invalid storage target, then asks for
        // confirmation. Finishing clears the current order on the backend and returns to the order
        // list.
        press("Einlagerort nicht gültig!", "Ignorieren");
        press("Schadensprotokoll", "Ignorieren");
        press("Status bestätigen", "Status senden");
        idleUntil(() -> backend.requests().contains("POST Self/currentOrder/0"));
        assertEquals("VEHICLE_STORED", lastLog().get("statusId").asText());
        idleUntil(() -> main.getString(R.string.order_list).equals(main.getSupportActionBar().getTitle()));
        assertTrue(node("OperatorUser", 1).get("currentOrderId").isNull());
        // The storage target is added to the assignment's targets after the order finishes.
        idleUntil(() -> node("Assignment", 2).get("targets").toString().contains("STORE_POINT"));
    }

    @Test
    public void endStatusChecksTheOrdersFormsThenFinishes() throws Exception {
        // Moving on from VEHICLE_PLACED checks the order's forms and is blocked until a persisted
        // handover form exists.
        open(2, "VEHICLE_PLACED");
        click("Weiter");
        idleUntil(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Formulare nicht vollständig"));
        assertFalse(backend.requests().contains(SEND));
        FreeFormEntry entry = new FreeFormEntry();
        entry.setId(7L);
        entry.setOrderId(2L);
        entry.setFormName("Übergabeprotokoll");
        entry.setFormState("PERSISTED");
        // The entry is inserted straight into the local database on a background thread. The
        // dashboard must notice it and show "Eintrag 7" before the retry.
        background(() -> { app.getDatabase().freeFormEntryModel().insert(entry); return null; });
        idleUntil(() -> text(dash()).contains("Eintrag 7"));
        click("Weiter");
        press("Schadensprotokoll", "Ignorieren");
        idleUntil(() -> main.getString(R.string.order_list).equals(main.getSupportActionBar().getTitle()));
        assertEquals("END", node("Order", 2).get("statusId").asText());
    }

    @Test
    public void failedConnectionSwitchesToAsyncAndJob11UploadsLater() throws Exception {
        node("FreeFormEntry", 1).put("orderId", 2);
        open(2, "ON_THE_WAY");
        // With the backend stopped, the transition is stored locally, STATUS_ASYNC is set and job
        // 11 is scheduled. The local status is already ARRIVED.
        backend.stop();
        click("Weiter");
        JobScheduler scheduler = app.getSystemService(JobScheduler.class);
        idleUntil(() -> scheduler.getPendingJob(11) != null && app.getBooleanPreference("STATUS_ASYNC", false));
        assertEquals("ARRIVED", orderStatus());
        View notSynced = main.findViewById(R.id.not_synced_view);
        idleUntil(() -> notSynced.getVisibility() == View.VISIBLE);
        // A new stub on a new URL needs a fresh login and session before the job can upload.
        backend = BackendStub.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("server_url", backend.getApiUrl()).commit();
        Backend.LoginResult login = background(() -> app.getBackend().login("fahrer", "fahrer"));
        app.getState().setSession(login.token, login.operatorId);
        JobInfo job = scheduler.getPendingJob(11);
        // JobParameters is built by reflection with job id 11 and the scheduled job's extras, then
        // handed to the service directly.
        JobParameters params = ReflectionHelpers.callConstructor(JobParameters.class);
        ReflectionHelpers.setField(params, "jobId", 11);
        ReflectionHelpers.setField(params, "extras", job.getExtras());
        JobSchedulerService service = Robolectric.buildService(JobSchedulerService.class).create().get();
        // True means the work continues asynchronously. The test waits for jobFinished and expects
        // no reschedule request.
        assertTrue(service.onStartJob(params));
        ShadowJobService shadow = Shadow.extract(service);
        idleUntil(shadow::getIsJobFinished);
        assertFalse(shadow.getIsRescheduleNeeded());
        assertEquals("ARRIVED", node("Order", 2).get("statusId").asText());
        idleUntil(() -> notSynced.getVisibility() == View.GONE);
        // After the upload the async flag is cleared, so the later full transition goes online
        // again.
        assertFalse(app.getBooleanPreference("STATUS_ASYNC", true));
        click("Weiter");
        choose("Fahrzeug verwahrt");
        press("Einlagerort nicht gültig!", "Ignorieren");
        press("Schadensprotokoll", "Ignorieren");
        press("Status bestätigen", "Status senden");
        idleUntil(() -> main.getString(R.string.order_list).equals(main.getSupportActionBar().getTitle()));
        assertEquals("VEHICLE_STORED", node("Order", 2).get("statusId").asText());
    }

    @Test
    public void pendingLogsUploadByButtonAndHistoryReloads() throws Exception {
        open(2, "ON_THE_WAY");
        // Setting the flag by hand makes the click store the status without sending it.
        app.setPreference("STATUS_ASYNC", true);
        click("Weiter");
        View notSynced = main.findViewById(R.id.not_synced_view);
        idleUntil(() -> notSynced.getVisibility() == View.VISIBLE);
        assertFalse(backend.requests().contains(SEND));
        main.findViewById(R.id.action_upload_async_status).performClick();
        idleUntil(() -> "Upload erfolgreich!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("ARRIVED", node("Order", 2).get("statusId").asText());
        idleUntil(() -> notSynced.getVisibility() == View.GONE);
        ((View) find(dash(), label("Verlauf ▾")).getParent()).performClick();
        idleUntil(() -> backend.requests().stream().filter("GET Order/2/status"::equals).count() == 2);
        idleUntil(() -> text(dash()).contains("Am Einsatzort") && text(dash()).contains("Angelegt"));
    }

    private void open(long orderId, String status) throws Exception {
        // The id is appended to a fixed prefix ending in "000", so the wait for the order number
        // works only for ids 0 to 9: id 2 gives a suffix "0002".
        node("Order", orderId).put("statusId", status);
        node("OperatorUser", 1).put("currentOrderId", orderId);
        Location fix = new Location("gps");
        fix.setLatitude(48.1);
        fix.setLongitude(11.6);
        fix.setTime(System.currentTimeMillis());
        app.setLocation(fix);
        main = startMain("fahrer").get();
        idleUntil(() -> text(dash()).contains("WO-2026-000" + orderId));
    }

    private ObjectNode node(String collection, long id) {
        // get() throws NoSuchElementException when no object has that id.
        return backend.objects(collection).stream().filter(n -> n.path("id").asLong() == id).findFirst().get();
    }

    private ObjectNode lastLog() {
        // Relies on the stub appending status logs in order; an empty list throws.
        List<ObjectNode> logs = backend.objects("OrderStatusLog");
        return logs.get(logs.size() - 1);
    }

    private String orderStatus() {
        try {
            // Reads order 2 from the local database off the main thread. Checked exceptions are
            // wrapped so the method works inside idleUntil lambdas.
            return background(() -> app.getDatabase().orderModel().find(2L).getStatusId());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private View dash() {
        return main.findViewById(R.id.section_content);
    }

    private void click(String label) {
        // find returns null when no view has exactly this text, so a wrong label fails with a
        // NullPointerException.
        find(dash(), label(label)).performClick();
        idle();
    }

    /** Waits for a shown dialog with that text. */
    private static Dialog dialog(String content) throws InterruptedException {
        // Checks only the latest dialog on each poll, so an older dialog behind a newer one never
        // matches.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && text(ShadowDialog.getLatestDialog().getWindow().getDecorView()).contains(content));
        return ShadowDialog.getLatestDialog();
    }

    private static void press(String content, String button) throws InterruptedException {
        find(dialog(content).getWindow().getDecorView(), label(button)).performClick();
        idle();
    }

    private static void choose(String item) throws InterruptedException {
        // The list item must equal the string, so only adapters holding plain strings match. The
        // lambda keeps retrying until the row has loaded and its click has been handled.
        idleUntil(() -> {
            ListView list = ShadowDialog.getLatestDialog() instanceof AlertDialog
                    ? ((AlertDialog) ShadowDialog.getLatestDialog()).getListView() : null;
            for (int i = 0; list != null && i < list.getCount(); i++) {
                if (item.equals(list.getItemAtPosition(i))) return list.performItemClick(null, i, i);
            }
            return false;
        });
        idle();
    }

    private static Predicate<View> label(String label) {
        // contentEquals requires the whole text to match, not just contain the label.
        return v -> v instanceof TextView && label.contentEquals(((TextView) v).getText());
    }

    private static View find(View v, Predicate<View> p) {
        // Depth-first, parent before children; returns the first match in layout order, or null
        // when nothing matches.
        if (p.test(v)) return v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    /** Visible texts of the tree, one a line; checked toggles marked "*". */
    private static String text(View v) {
        // Each view's own visibility is checked, so a GONE or INVISIBLE view hides its whole
        // subtree. A checked CheckBox showing "Ja" gives "*Ja" plus a newline.
        if (v == null || v.getVisibility() != View.VISIBLE) return "";
        StringBuilder sb = new StringBuilder(v instanceof Checkable && ((Checkable) v).isChecked() ? "*" : "");
        if (v instanceof TextView) sb.append(((TextView) v).getText()).append('\n');
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(text(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }
}
