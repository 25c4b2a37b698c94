/*
 * Robolectric tests that drive the dashboard fragment of the main activity against the backend
 * stub from AppTestBase. Each test seeds backend objects and opens the dashboard with open(). It
 * then fires menu items, card toolbar actions, dialog choices or bottom-navigation items. Finally
 * it asserts on the started intents, toasts, dialogs or the backend objects the app writes back.
 * The helpers share the fields main and dash that open() sets, so open() must run before any of
 * them. The dialog helpers always act on the latest dialog, so test steps must follow the order in
 * which the app shows its dialogs.
 */
package de.belsara.cargo.app.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.tabs.TabLayout;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.activities.*;
import de.belsara.common_libs.models.ContactReference.ContactType;
import de.belsara.common_libs.sync.SyncService;
import de.belsara.common_libs.views.ContactView;
import de.belsara.common_libs.views.FieldView;
import de.belsara.common_libs.views.TargetView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class DashboardActionsTest extends AppTestBase {
    private MainActivity main;
    private Dashboard dash;

    /**
     * Always returns index 0 of a backend collection, so it fits only collections whose first
     * object is the one the test means.
     */
    private ObjectNode o(String collection) {
        return backend.objects(collection).get(0);
    }

    /**
     * Sets currentOrderId to 1 so the dashboard loads order 1, then starts the activity as the
     * given user and takes the fragment placed in section_content. After the layout becomes
     * visible, every activity and service start queued during startup is drained. Later started()
     * and runService() calls then see only the intents caused by the test's own actions.
     */
    private void open() throws Exception {
        o("OperatorUser").put("currentOrderId", 1);
        main = startMain("fahrer").get();
        dash = (Dashboard) main.getSupportFragmentManager().findFragmentById(R.id.section_content);
        idleUntil(() -> v(R.id.main_layout).getVisibility() == View.VISIBLE);
        while (shadowOf(app).getNextStartedActivity() != null || shadowOf(app).getNextStartedService() != null) ;
    }

    /**
     * Searches only the fragment's own view; requireView throws if the fragment has no view yet.
     */
    private View v(int id) {
        return dash.requireView().findViewById(id);
    }

    /**
     * Depth-first walk that visits a parent before its children, so list indexes follow layout
     * order: tap(root, 1) clicks the second ImageButton met in that order.
     */
    private static <T> List<T> all(View v, Class<T> c, List<T> out) {
        if (c.isInstance(v)) out.add(c.cast(v));
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) all(((ViewGroup) v).getChildAt(i), c, out);
        return out;
    }

    /**
     * Returns the first match in layout order and throws IndexOutOfBoundsException when nothing
     * matches.
     */
    private static <T> T find(View v, Class<T> c) {
        return all(v, c, new ArrayList<>()).get(0);
    }

    /**
     * Clicks an options-menu item of the activity through its shadow; idle() lets the handler and
     * any posted work finish before the test checks results.
     */
    private void menu(int id) {
        shadowOf(main).clickMenuItem(id);
        idle();
    }

    /**
     * Uses the first Toolbar inside the given card view, not the activity's toolbar, so the
     * actions tested here are the card's own menu entries.
     */
    private void bar(View view, int id) {
        find(view, Toolbar.class).getMenu().performIdentifierAction(id, 0);
        idle();
    }

    /**
     * Polls until an activity start is queued. Each call consumes one intent, so a test must call
     * this once per expected start and in that order. The one-element array lets the lambda hand
     * the polled intent back out.
     */
    private Intent started() throws InterruptedException {
        Intent[] i = new Intent[1];
        idleUntil(() -> (i[0] = shadowOf(app).getNextStartedActivity()) != null);
        return i[0];
    }

    /**
     * Checks the target class and a long extra. The -1 default makes a missing extra fail, unless
     * -1 itself is expected.
     */
    private Intent started(Class<?> c, String extra, long id) throws InterruptedException {
        Intent i = started();
        assertEquals(c.getName(), i.getComponent().getClassName());
        assertEquals(id, i.getLongExtra(extra, -1));
        return i;
    }

    /**
     * Casts the latest dialog to the appcompat AlertDialog; a dialog of another type here throws
     * ClassCastException.
     */
    private AlertDialog dlg() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Waits until the latest dialog's list has more than pos rows, because the rows may load
     * asynchronously. It then clicks row pos, passing pos as the row id too.
     */
    private void pick(int pos) throws InterruptedException {
        idleUntil(() -> dlg().getListView() != null && dlg().getListView().getCount() > pos);
        dlg().getListView().performItemClick(null, pos, pos);
        idle();
    }

    /**
     * Fills the first EditText of the latest dialog and confirms with the positive button, so
     * invalid input reaches the app's own validation.
     */
    private void type(String text) {
        find(dlg().getWindow().getDecorView(), EditText.class).setText(text);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    /**
     * Needs an exact match with the latest toast; an earlier toast with the same text also
     * satisfies it.
     */
    private void toast(String text) throws InterruptedException {
        idleUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Callers use path() for fields that may not be written yet; a missing node reads as 0 or
     * false instead of null.
     */
    private JsonNode rc() {
        return o("Assignment").get("resultContainer");
    }

    /**
     * Counts ImageButtons in layout order, so adding a button before the wanted one shifts every
     * index.
     */
    private void tap(View root, int index) {
        all(root, ImageButton.class, new ArrayList<>()).get(index).performClick();
        idle();
    }

    /**
     * The action index picks a button in the result container. These tests use 0 for the distance
     * input and 1 for the payment menu.
     */
    private void result(int action) {
        tap(v(R.id.assignment_result_container), action);
    }

    /**
     * Takes the next queued service start and runs the sync action off the main thread through
     * background(), asserting that it reports true. Edits made through the app reach the backend
     * only after this.
     */
    private void runService() throws Exception {
        Intent service = shadowOf(app).getNextStartedService();
        assertTrue(background(() -> SyncService.handleAction(app, service)));
    }

    @Test
    public void menuActionsOpenTheirScreens() throws Exception {
        // With a contractor set, the link action opens a URL instead of showing the refusal toast
        // seen in the tests below.
        o("Order").put("contractorId", 2);
        open();
        menu(R.id.message_disposition);
        started(ConversationActivity.class, "conversation_id", 1);
        menu(R.id.action_signature);
        started(SignatureActivity.class, "order_id", 1);
        menu(R.id.action_conversation);
        // Creating a conversation adds a third Conversation tied to order 1; the intent then
        // carries its id 3.
        idleUntil(() -> backend.objects("Conversation").size() == 3);
        assertEquals(1, backend.objects("Conversation").get(2).get("orderId").asLong());
        started(ConversationActivity.class, "conversation_id", 3);
        menu(R.id.action_share);
        // The share action starts a chooser, so the real share intent sits in EXTRA_INTENT.
        Intent share = started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains("WO-2026-0001"));
        menu(R.id.action_get_swapp_link);
        assertTrue(started().getDataString().contains("/swapp/order/1?t="));
        menu(R.id.action_get_share_link);
        // The share link is shown in a dialog message rather than started as an activity.
        idleUntil(() -> ((TextView) dlg().findViewById(android.R.id.message)).getText().toString().contains("/share/order/1?t="));
        menu(R.id.action_add_form);
        // Picking the second form template opens the form editor with form_id 2. entry_id 0,
        // rather than the -1 default, shows that the extra is present.
        pick(1);
        Intent form = started(FreeFormActivity.class, "form_id", 2);
        assertEquals(0, form.getLongExtra("entry_id", -1));
    }

    @Test
    public void orderWithoutAssignmentRefusesTheResultStatus() throws Exception {
        // The assignment now points to order 9, so current order 1 has none, and the comment
        // action ends with the invalid-object toast.
        o("Assignment").put("orderId", 9);
        open();
        menu(R.id.action_operator_comment);
        toast("Auftragsobjekt ist ungültig!");
    }

    @Test
    public void missingContractorAndFailedCodAreReported() throws Exception {
        o("Order").putNull("contractorId");
        open();
        menu(R.id.action_get_swapp_link);
        toast("Kein CarBeam Auftrag!");
        // After stop() every backend call fails. Choosing the COD payment (row 2, as in the encash
        // test) must then show the main_error text in a snackbar.
        backend.stop();
        result(1);
        pick(2);
        idleUntil(() -> {
            TextView error = main.findViewById(com.google.android.material.R.id.snackbar_text);
            return error != null && main.getString(R.string.main_error).contentEquals(error.getText());
        });
    }

    @Test
    public void resultStatusIsFilteredAndTheChosenTextReachesTheStandIn() throws Exception {
        // This order type filters the result-status list down to the two entries asserted below.
        o("Order").put("orderType", "Überführung");
        open();
        menu(R.id.action_operator_comment);
        DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("result_status_dialog");
        RecyclerView list = f.requireView().findViewById(R.id.result_list);
        idleUntil(() -> list.getAdapter().getItemCount() > 0);
        // With only two rows, index 2 still hits a TextView, so each row holds more than one
        // TextView; clicking that view's parent selects the whole row.
        List<TextView> names = all(list, TextView.class, new ArrayList<>());
        assertEquals(2, list.getAdapter().getItemCount());
        assertEquals("STORNO", names.get(2).getText().toString());
        ((View) names.get(2).getParent()).performClick();
        f.requireView().findViewById(R.id.ok).performClick();
        idle();
        // The chosen status is written to the assignment only when the queued sync service runs.
        runService();
        assertEquals("Storniert durch Auftraggeber", o("Assignment").get("resultStatus").asText());
    }

    @Test
    public void encashByCodAndCashThenPaidIsRefused() throws Exception {
        open();
        result(1);
        // Row 2 is COD: it creates a COD object from the order's 150.0 total and order number.
        pick(2);
        idleUntil(() -> !backend.objects("COD").isEmpty());
        ObjectNode cod = backend.objects("COD").get(0);
        assertEquals("150.0", cod.get("amount").asText());
        assertEquals("WO-2026-0001", cod.get("businessCase").asText());
        result(1);
        pick(0);
        // Non-digit input is refused and payment stays 0. Input 140 then marks the container paid
        // with payment 140 and cash true. Once paid, the payment button only toasts a refusal and
        // opens no dialog.
        type("abc");
        toast("Bitte geben Sie nur Ziffern ein!");
        assertEquals(0, rc().path("payment").asDouble(), 0);
        result(1);
        pick(0);
        type("140");
        idleUntil(() -> rc().path("paid").asBoolean());
        assertEquals(140.0, rc().get("payment").asDouble(), 0);
        assertTrue(rc().get("cash").asBoolean());
        result(1);
        toast("Betrag wurde bereits kassiert, Abbruch!");
    }

    @Test
    public void cardPaymentStartsThePaymentAppAndItsResultIsBooked() throws Exception {
        open();
        result(1);
        // Row 1 is card payment: it starts an external payment app with the 150.0 total, an
        // e-mail, and a title made from the service type and licence plate.
        pick(1);
        Intent pay = started();
        assertEquals("com.fenvevo.payment", pay.getAction());
        assertEquals(150.0, ((Number) pay.getSerializableExtra("total")).doubleValue(), 0);
        assertEquals("anna.berger@example.de", pay.getStringExtra("receipt-email"));
        assertEquals("Abschleppen/Pannenhilfe: M-AB 1234", pay.getStringExtra("title"));
        // Result code 0 is booked as a failure. On the second try, code 1 with a transaction-code
        // extra books the full 150.0 as paid, with cash false.
        shadowOf(main).receiveResult(pay, 0, null);
        toast("Zahlung nicht erfolgreich!");
        result(1);
        pick(1);
        pay = started();
        shadowOf(main).receiveResult(pay, 1, new Intent().putExtra("smp-tx-code", "TX-77"));
        idleUntil(() -> rc().path("paid").asBoolean());
        assertEquals("TX-77", rc().get("sumUpTransactionCode").asText());
        assertEquals(150.0, rc().get("payment").asDouble(), 0);
        assertEquals(false, rc().get("cash").asBoolean());
    }

    @Test
    public void totalDistanceAndVehicleFlagsArePersisted() throws Exception {
        open();
        // The first logical field row; the first child of its third child is the toggle. Clicking
        // it must set both vehicleStatus.needsCrane and the NEEDS_CRANE remark.
        ViewGroup crane = (ViewGroup) ((ViewGroup) v(R.id.logical_field_list)).getChildAt(0);
        ((ViewGroup) crane.getChildAt(2)).getChildAt(0).performClick();
        idleUntil(() -> o("Assignment").path("vehicle").path("vehicleStatus").path("needsCrane").asBoolean());
        assertTrue(o("Assignment").get("logicalRemarks").get("NEEDS_CRANE").asBoolean());
        result(0);
        type("zwölf");
        toast("Bitte geben Sie nur Ziffern ein!");
        result(0);
        // A word is refused, but 87.5 is accepted even though the toast asks for digits only. The
        // last assert shows that saving the distance kept the crane flag.
        type("87.5");
        idleUntil(() -> rc().path("totalDistance").asDouble() == 87.5);
        assertTrue(o("Assignment").path("vehicle").path("vehicleStatus").path("needsCrane").asBoolean());
    }

    @Test
    public void bottomActions() throws Exception {
        // Telephony is enabled so the call action starts a dial intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        // Location index 1 gets the coordinates 0,0. Once the delivery-point tab is selected,
        // navigation shows the not-geocoded toast and starts no activity.
        backend.objects("Location").get(1).put("latitude", 0).put("longitude", 0);
        open();
        BottomNavigationView nav = main.findViewById(R.id.bottom_navigation);
        nav.setSelectedItemId(R.id.action_show_images);
        started(OrderFilesActivity.class, "order_id", 1);
        nav.setSelectedItemId(R.id.action_show_on_map);
        started(OrderMapActivity.class, "order_id", 1);
        nav.setSelectedItemId(R.id.action_call_client);
        assertEquals("tel:+49 171 2345678", Uri.decode(started().getDataString()));
        // Navigation needs the targets view to have loaded its current location first. The default
        // target's coordinates then appear in the data string.
        idleUntil(() -> ((TargetView) v(R.id.targets_view)).getCurrentLocation() != null);
        nav.setSelectedItemId(R.id.action_navigate);
        assertTrue(started().getDataString().contains("48.159"));
        TabLayout tabs = find(v(R.id.targets_view), TabLayout.class);
        for (int i = 0; i < tabs.getTabCount(); i++) if ("DELIVERY_POINT".equals(tabs.getTabAt(i).getTag())) tabs.getTabAt(i).select();
        nav.setSelectedItemId(R.id.action_navigate);
        toast("Ort ist nicht geocodiert!");
        assertEquals(null, shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void editsOpenTheirEditorsAndReachTheStandIn() throws Exception {
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        open();
        bar(v(R.id.targets_view), R.id.action_show_target_on_map);
        Intent map = started(OrderMapActivity.class, "location_id", 1);
        assertEquals("SERVICE_POINT", map.getStringExtra("target_type"));
        bar(v(R.id.vehicle_view), R.id.action_edit);
        started(EditActivity.class, "assignment_id", 1);
        ContactView contacts = (ContactView) v(R.id.contacts_view);
        // Selecting the driver type makes the contact menu act on contact 1.
        contacts.selectContactType(ContactType.DRIVER);
        contacts.getMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent edit = started(EditContactActivity.class, "contact_id", 1);
        contacts.getMenu().performIdentifierAction(R.id.action_call_client, 0);
        assertEquals("tel:+49 170 1234567", Uri.decode(started().getDataString()));
        // Tapping the order header opens a dialog with the contractor fields. It is dismissed so
        // later dlg() calls see the next dialog.
        v(R.id.order_header).performClick();
        idle();
        FieldView name = dlg().findViewById(R.id.contractor_name_view);
        assertEquals("ADAC e.V.", name.getValue());
        dlg().dismiss();
        // The default order has no contractor, so the link action is refused.
        menu(R.id.action_get_swapp_link);
        toast("Kein CarBeam Auftrag!");
        menu(R.id.action_contractor_customer_number);
        type("K-9999");
        idleUntil(() -> "K-9999".equals(o("Order").path("contractorCustomerNumber").asText()));
        // Changing the rescue vehicle picks row 2 and confirms. The order reaches rescuevehicleId
        // 2 only after the queued sync service runs.
        v(R.id.change_rescue_vehicle_btn).performClick();
        idle();
        pick(2);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> shadowOf(app).peekNextStartedService() != null);
        runService();
        assertEquals(2, o("Order").get("rescuevehicleId").asLong());
        // Robolectric does not launch started activities, so the contact editor is built from the
        // captured intent. Saving writes the phone to the contact's first communication entry.
        EditContactActivity contact = buildActivity(EditContactActivity.class, edit).setup().get();
        EditText phone = contact.findViewById(de.belsara.common_libs.libs.R.id.contact_phone);
        idleUntil(() -> phone.length() > 0);
        phone.setText("+49 170 7654321");
        contact.findViewById(de.belsara.common_libs.libs.R.id.btn_save).performClick();
        idleUntil(contact::isFinishing);
        assertEquals("+49 170 7654321", o("Contact").get("communication").get(0).get("info").asText());
        // The last ImageButton of the service-items area opens a multi-choice list. Checking row 0
        // and confirming must add a service item with that label.
        List<ImageButton> actions = all(v(R.id.service_items_wrapper), ImageButton.class, new ArrayList<>());
        actions.get(actions.size() - 1).performClick();
        idle();
        ListView items = find(dlg().getWindow().getDecorView(), ListView.class);
        idleUntil(() -> items.getCount() > 0);
        items.setItemChecked(0, true);
        dlg().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleUntil(() -> all(v(R.id.service_items), TextView.class, new ArrayList<>()).stream().anyMatch(t -> t.getText().toString().contains("Starthilfe")));
    }
}
