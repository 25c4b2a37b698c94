/*
 * Robolectric tests of the tour dashboard in MainActivity, driven through the views as a driver
 * would use them: the next-step button, menus, bottom navigation and the latest dialog from
 * ShadowDialog. Results are checked on screen text and on the test backend's stored TourStatusLog,
 * OperatorUser and Assignment objects and its request list. open(tour) sets the backend operator's
 * currentTourId before MainActivity starts, so the dashboard comes up on that tour. Screen state
 * is read through text(), which joins the visible TextViews in tree order with "|", and most waits
 * are idleUntil on that string.
 */
package de.belsara.cargo.app.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.*;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.activities.*;
import de.belsara.common_libs.models.ContactReference;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.views.ContactView;

import java.util.Arrays;
import java.util.function.Predicate;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Every test runs with a 900dp tall screen configuration.
 */
@Config(qualifiers = "h900dp")
public class TourDashboardTest extends AppTestBase {
    private MainActivity main;

    @Test
    public void startedTourShowsItsStepAndNextStepSendsLog() throws Exception {
        main = startMain("fahrer").get();
        // Goes through the tour list and starts the "Schmidt/Meier" tour with the "Starten" item
        // of the list dialog.
        main.<NavigationView>findViewById(R.id.nav_view).getMenu().performIdentifierAction(R.id.section_tour_list, 0);
        idleUntil(() -> text(main.findViewById(R.id.main_list)).contains("Schmidt/Meier"));
        clickText(main.findViewById(R.id.main_list), "Schmidt/Meier");
        item("Starten");
        // text() puts "|" after each TextView, so "Start|" matches only a TextView whose text ends
        // in "Start", not "Starten".
        await("Start|");
        assertTrue(shown().contains("Überführung Autohäuser Schmidt/Meier"));
        next("401 am");
        // Log 1 records step 1, user 11 and company 1.
        assertEquals(Arrays.asList(1, 11, 1), Arrays.asList(log(1).get("stepId").asInt(), log(1).get("userId").asInt(), log(1).get("companyId").asInt()));
        await("Hansastraße 30");
        // Selecting "Kunde" in the contacts view shows the client, "Autohaus Schmidt", checked
        // below.
        clickText(main.findViewById(R.id.contacts_view), "Kunde");
        for (String t : new String[]{"Fahrzeug aufladen", "Volkswagen Polo, M-TR 401", "Autohaus Schmidt", "Claudia"})
            assertTrue(t, shown().contains(t));
    }

    @Test
    public void mandatoryFormBlocksSignatureConfirmsAndLastStepFinishes() throws Exception {
        open(1);
        // Three steps bring the tour to the "Polo beim" step, where a mandatory form applies.
        next("401 am"); next("402 am"); next("Polo beim");
        // Only "Schadensprotokoll" is present, so the next tap is refused with a toast.
        form("Schadensprotokoll");
        tap();
        idle();
        assertEquals("Pflichtformulare nicht ausgefüllt!", ShadowToast.getTextOfLatestToast());
        // Adding "Lieferschein" lets the next tap open the confirmation dialog.
        form("Lieferschein");
        tap();
        Dialog d = dlg(R.id.message);
        MenuItem save = d.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.action_save);
        SignaturePad pad = d.findViewById(R.id.signature_view);
        // Actions 0, 2, 2, 1 are DOWN, MOVE, MOVE, UP at x = 10 + 20*a, that is 10, 50, 50, 30 (y
        // 30), which draws one stroke.
        for (int a : new int[]{0, 2, 2, 1}) pad.dispatchTouchEvent(MotionEvent.obtain(0, 0, a, 10 + 20 * a, 30, 0));
        // With a signature but no name, save stays hidden; typing the name shows it.
        assertFalse(save.isVisible());
        d.<TextInputLayout>findViewById(R.id.name_view).getEditText().setText("K. Schmidt");
        assertTrue(save.isVisible());
        save(d);
        await("Corsa beim");
        // Log 3 holds the confirmation: the typed name and a signature string longer than 100
        // characters.
        JsonNode c = log(3).get("confirmed");
        assertTrue(c.get("name").asText().equals("K. Schmidt") && c.get("signature").asText().length() > 100);
        // The last step asks for a confirmation too; saving it finishes the tour.
        tap();
        save(dlg(R.id.message));
        atTourList();
        // Finishing posts Tour/1/finish and clears the operator's currentTourId on the backend.
        assertTrue(backend.requests().contains("POST Tour/1/finish") && op().get("currentTourId").isNull());
        idleUntil(() -> shown().contains("Freie Tour") && !shown().contains("Schmidt/Meier"));
    }

    @Test
    public void reasonInsteadOfSignatureStaysWhenTheNextStepIsReverted() throws Exception {
        open(1);
        form("Lieferschein");
        next("401 am"); next("402 am"); next("Polo beim");
        tap();
        Dialog d = dlg(R.id.message);
        // Spinner position 2 selects a no-signature reason, which hides the signature pad.
        d.<Spinner>findViewById(R.id.no_signature_spinner).setSelection(2);
        idle();
        assertFalse(d.findViewById(R.id.signature_view).isShown());
        save(d);
        await("Corsa beim");
        JsonNode c = log(3).get("confirmed");
        // The reason text is stored and no signature is sent.
        assertTrue(c.get("noSignatureReason").asText().equals("Kunde verweigert Unterschrift") && !c.hasNonNull("signature"));
        history("Corsa beim");
        // Reverting "Corsa beim" asks to take back "Fahrzeug abladen"; button1 confirms it.
        assertEquals("Wirklich zurücknehmen: \nFahrzeug abladen", press(android.R.id.button1));
        await("Polo beim");
        // After the revert the step is reached again with a plain tap, with no confirmation dialog
        // answered.
        next("Corsa beim");
    }

    @Test
    public void historyRevertsAStepAndTheLaterOnes() throws Exception {
        open(1);
        next("401 am"); next("402 am");
        View d = history("401 am");
        // Reverting the first step lists it and the later step, both named "Fahrzeug aufladen".
        assertEquals("Wirklich zurücknehmen: \nFahrzeug aufladen\nFahrzeug aufladen", press(android.R.id.button1));
        idleUntil(() -> !text(d).contains("Erledigt"));
        await("Start|");
        // Both reverted logs stay on the backend, flagged deleted.
        assertTrue(log(1).get("deleted").asBoolean() && log(2).get("deleted").asBoolean());
    }

    @Test
    public void freeTourOffersOpenStepsAndFinishes() throws Exception {
        // Tour 2 is a free tour, where the driver picks the next step from a list.
        open(2);
        assertTrue(shown().contains("Freie Tour"));
        tap();
        View d = rows();
        // No unloading step is offered before a vehicle has been loaded.
        assertFalse(text(d).contains("abladen"));
        d.findViewById(R.id.btn_finish).performClick();
        // The finish button inside the list is cancelled with button2, which leaves the list open
        // for the pick below.
        press(android.R.id.button2);
        clickText(d, "aufladen");
        await("403 im Zentrallager");
        tap();
        clickText(rows(), "abladen");
        await("Octavia beim");
        tap();
        save(dlg(R.id.message));
        // press waits for a dialog that holds btn_finish, then clicks it.
        press(R.id.btn_finish);
        atTourList();
        assertTrue(backend.requests().contains("POST Tour/2/finish"));
    }

    @Test
    public void menuActionsOpenTheirScreens() throws Exception {
        // The telephony feature lets the client call action start a dial intent.
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        open(1);
        next("401 am");
        await("M-TR 401, Weiß");
        shadowOf(main).clickMenuItem(R.id.action_show_details);
        // Each started screen must also carry tour_id 1, which started() asserts.
        started(TourDetailActivity.class);
        BottomNavigationView b = main.findViewById(R.id.bottom_navigation);
        b.setSelectedItemId(R.id.action_show_on_map);
        started(TourMapActivity.class);
        b.setSelectedItemId(R.id.action_show_images);
        started(OrderFilesActivity.class);
        main.<Toolbar>findViewById(R.id.vehicle_list_toolbar).getMenu().performIdentifierAction(R.id.action_edit, 0);
        Intent edit = started(EditActivity.class);
        // The vehicle edit is bound to assignment 11.
        assertEquals(11L, edit.getExtras().get("assignment_id"));
        EditActivity editor = buildActivity(EditActivity.class, edit).setup().get();
        EditText color = editor.findViewById(R.id.vehicle_color);
        idleUntil(() -> "Weiß".contentEquals(color.getText()));
        color.setText("Silber");
        editor.findViewById(R.id.btn_save).performClick();
        // the assignment's own vehicle (read first by the photo choice and the step dialogs) gets the edit too
        idleUntil(() -> backend.objects("Assignment").stream().anyMatch(a -> a.get("id").asLong() == 11
                && "Silber".equals(a.at("/vehicle/color").asText()) && "Silber".equals(a.at("/vehicles/0/color").asText())));
        b.setSelectedItemId(R.id.action_take_picture);
        // The photo action first asks which vehicle; "M-TR 401" belongs to assignment 11.
        item("M-TR 401");
        assertEquals(11L, started(TakePictureActivity.class).getExtras().get("assignment_id"));
        ContactView contacts = main.findViewById(R.id.contacts_view);
        contacts.selectContactType(ContactReference.ContactType.CLIENT);
        contacts.getMenu().performIdentifierAction(R.id.action_call_client, 0);
        Intent dial;
        // Skips other started intents until the dial intent turns up.
        do dial = shadowOf(main).getNextStartedActivity(); while (!Intent.ACTION_DIAL.equals(dial.getAction()));
    }

    @Test
    public void formsAreAddedEditedAndDeleted() throws Exception {
        open(1);
        View card = main.findViewById(R.id.form_list_wrapper);
        // The first ImageButton in the form card adds a form; before the tour is started it only
        // shows a toast.
        find(card, x -> x instanceof ImageButton).performClick();
        assertEquals("Starten Sie zuerst die Tour", ShadowToast.getTextOfLatestToast());
        next("401 am");
        await("M-TR 401, Weiß");
        find(card, x -> x instanceof ImageButton).performClick();
        item("Schadensprotokoll");
        // The add button gives the new form entry id 0, and the menu action below gives -1.
        assertEquals(0L, started(FreeFormActivity.class).getExtras().get("entry_id"));
        shadowOf(main).clickMenuItem(R.id.action_add_form);
        item("Lieferschein");
        assertEquals(-1L, started(FreeFormActivity.class).getExtras().get("entry_id"));
        FreeFormEntry e = background(() -> app.getDatabase().freeFormEntryModel().find(0L));
        // Entry 0 is tied to tour step 1 and assignment 11 and is still in state EDIT.
        assertEquals(Arrays.asList(1L, 11L, "EDIT"), Arrays.asList(e.getTourStepId(), e.getAssignmentId(), e.getFormState()));
        await("Lieferschein");
        clickText(card, "Lieferschein");
        assertEquals(-1L, started(FreeFormActivity.class).getExtras().get("entry_id"));
        card.findViewById(R.id.btn_form_delete).performClick();
        // Deleting asks first; button1 confirms, and the form disappears from the screen.
        press(android.R.id.button1);
        idleUntil(() -> !shown().contains("Lieferschein"));
    }

    private void open(long tour) throws Exception {
        // The change is made on the backend before MainActivity starts, so the app loads that tour
        // on start.
        op().put("currentTourId", tour);
        main = startMain("fahrer").get();
        await("Start|");
    }

    /** A filled-in form of tour 1; "Lieferschein" is mandatory on its third step. */
    private void form(String name) throws Exception {
        FreeFormEntry e = new FreeFormEntry();
        // The id is the name's length, so "Lieferschein" (12) and "Schadensprotokoll" (17) never
        // collide.
        e.setId((long) name.length()); e.setTourId(1L); e.setFormId(3L); e.setFormName(name); e.setFormState("PERSISTED");
        background(() -> { app.getDatabase().freeFormEntryModel().insert(e); return null; });
        // The form row shows its name and then "Gespeichert" once the stored entry has been
        // loaded.
        await(name + "|Gespeichert");
    }

    private ObjectNode op() {
        // Backend operator user 1; findFirst().get() throws if that object is absent.
        return backend.objects("OperatorUser").stream().filter(o -> o.get("id").asLong() == 1).findFirst().get();
    }

    private ObjectNode log(long id) {
        return backend.objects("TourStatusLog").stream().filter(o -> o.get("id").asLong() == id).findFirst().get();
    }

    private void tap() {
        main.findViewById(R.id.mb_next_step).performClick();
    }

    private void next(String step) throws Exception {
        tap();
        await(step);
    }

    private void await(String t) throws InterruptedException {
        idleUntil(() -> shown().contains(t));
    }

    private void atTourList() throws InterruptedException {
        // The tour list title shows that MainActivity has left the dashboard.
        idleUntil(() -> main.getString(R.string.tour_list).equals(main.getSupportActionBar().getTitle()));
    }

    private String shown() {
        return text(main.findViewById(R.id.section_content));
    }

    private View history(String row) throws InterruptedException {
        main.<BottomNavigationView>findViewById(R.id.bottom_navigation).setSelectedItemId(R.id.action_show_status_history);
        View d = rows();
        clickText(d, row);
        return d;
    }

    private View rows() throws InterruptedException {
        // Uses the dialog's decor view so later text and clicks cover the whole dialog, and waits
        // until the step list has rows.
        View d = dlg(R.id.rv_toursteps).getWindow().getDecorView();
        idleUntil(() -> d.<RecyclerView>findViewById(R.id.rv_toursteps).getChildCount() > 0);
        return d;
    }

    /** Waits for a shown dialog with that (non-empty) view. */
    private Dialog dlg(int id) throws InterruptedException {
        idleUntil(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            View v = d == null ? null : d.findViewById(id);
            // Empty TextViews do not count, so a dialog whose message is still blank is not
            // returned yet.
            return d.isShowing() && v != null && !(v instanceof TextView && ((TextView) v).length() == 0);
        });
        return ShadowDialog.getLatestDialog();
    }

    /** Clicks that button of the dialog, answers its message. */
    private String press(int id) throws InterruptedException {
        Dialog d = dlg(id);
        // The message view is looked up while the dialog is still open; its text is read after the
        // click.
        TextView m = d.findViewById(android.R.id.message);
        d.findViewById(id).performClick();
        return m == null ? null : m.getText().toString();
    }

    private void save(Dialog d) {
        d.<Toolbar>findViewById(R.id.toolbar).getMenu().performIdentifierAction(R.id.action_save, 0);
    }

    private void item(String label) throws InterruptedException {
        ListView l = ((AlertDialog) dlg(android.R.id.content)).getListView();
        // Every item whose text contains the label is clicked, with the index used as both
        // position and id.
        for (int i = 0; i < l.getCount(); i++) if (text(l.getAdapter().getView(i, null, l)).contains(label)) l.performItemClick(null, i, i);
        idle();
    }

    private Intent started(Class<?> c) throws InterruptedException {
        Intent[] i = new Intent[1];
        // Intents without a component are consumed and skipped until an explicit one arrives.
        idleUntil(() -> (i[0] = shadowOf(main).getNextStartedActivity()) != null && i[0].getComponent() != null);
        assertEquals(c.getName(), i[0].getComponent().getClassName());
        assertEquals(1L, i[0].getExtras().get("tour_id"));
        return i[0];
    }

    private static void clickText(View root, String t) {
        View v = find(root, x -> x instanceof TextView && ((TextView) x).getText().toString().contains(t));
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    private static View find(View v, Predicate<View> p) {
        if (p.test(v)) return v;
        // Depth-first search in child order; returns null when nothing matches.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View f = find(((ViewGroup) v).getChildAt(i), p);
            if (f != null) return f;
        }
        return null;
    }

    private static String text(View v) {
        // A view that is not VISIBLE hides its whole subtree. For a layout holding TextViews "A"
        // and "B", the result is "A|B|".
        if (v.getVisibility() != View.VISIBLE) return "";
        StringBuilder b = new StringBuilder(v instanceof TextView ? ((TextView) v).getText() + "|" : "");
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) b.append(text(((ViewGroup) v).getChildAt(i)));
        return b.toString();
    }
}
