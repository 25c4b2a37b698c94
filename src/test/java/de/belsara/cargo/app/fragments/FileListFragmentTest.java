/*
 * Robolectric tests for the files section of the main screen. Each test first creates order, tour
 * and form-attachment files on disk and registers them in the app database. It then opens the
 * section through the navigation drawer and reads the three RecyclerViews back as one string of
 * "#header" and file-name tokens. Uploads are checked against the test backend, and the tab badges
 * give per-tab counts. open() (or a direct startMain) must run before list, rows, click and badge,
 * because they all read main.
 */
package de.belsara.cargo.app.fragments;

import static android.view.View.MeasureSpec.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.textfield.TextInputLayout;

import de.belsara.cargo.app.AppTestBase;
import de.belsara.cargo.app.R;
import de.belsara.cargo.app.activities.MainActivity;
import de.belsara.common_libs.activities.FreeFormActivity;
import de.belsara.common_libs.models.FreeFormEntry;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;
import de.belsara.common_libs.util.FilesService;
import de.belsara.common_libs.util.FormAttachmentService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

public class FileListFragmentTest extends AppTestBase {
    /**
     * Ids of the three lists; rows, await and click take one of them to pick the list they read.
     */
    private static final int ORDERS = R.id.recyclerview_order_files, FORMS = R.id.recyclerview_form_files, TOURS = R.id.recyclerview_tour_files;
    private MainActivity main;

    private void open() throws Exception {
        // Starts MainActivity through startMain with "fahrer", then switches the content to the
        // files section through the drawer menu.
        main = startMain("fahrer").get();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.section_files, 0);
    }

    private String file(Long orderId, Long tourId) throws Exception {
        // A non-null orderId wins; tourId is used only when orderId is null, so callers pass
        // exactly one of them.
        File f = orderId != null ? FilesService.newOrderFile(app, orderId, "jpg") : FilesService.newTourFile(app, tourId, "jpg");
        // One byte, so the registered file is not empty.
        Files.write(f.toPath(), new byte[]{7});
        // Keeps consecutive files at least 2 ms apart, so two files for the same order, as in the
        // delete test, are not created within one millisecond.
        Thread.sleep(2);
        // Registration runs off the main thread. The returned file name is the token that rows()
        // later prints for this file.
        return background(() -> FilesService.register(app, f, orderId, tourId, null)).getFileName();
    }

    private void attachment(long order, long form, Long entry, String localId, String name) throws Exception {
        // Without a localId the folder key is the entry id as text, so entry 4 gives "4".
        File f = FormAttachmentService.getFreeFormEntryAttachmentFile(app, order, form, localId == null ? "" + entry : localId, name, "JPG");
        Files.write(f.toPath(), new byte[]{7});
        AttachmentUploadStatus s = new AttachmentUploadStatus();
        // The status row stores the name with ".JPG" appended, so "a" becomes "a.JPG", which is
        // what the forms list shows.
        s.setOrderId(order); s.setFormId(form); s.setEntryId(entry); s.setLocalId(localId); s.setFilename(name + ".JPG");
        background(() -> app.getDatabase().attachmentUploadStatusDao().insert(s));
    }

    /** A new Schadensprotokoll of order 1 through the form screen, with a photo from the camera app; the photo's name. */
    private String photoThroughForm() throws Exception {
        // Entry 0 of order 1, form 2, with local id "L0" and empty content, is stored before the
        // form screen opens it.
        FreeFormEntry e = new FreeFormEntry();
        e.setId(0L); e.setOrderId(1L); e.setFormId(2L); e.setFormName("Schadensprotokoll"); e.setLocalId("L0"); e.setContent(new HashMap<>());
        background(() -> { app.getDatabase().freeFormEntryModel().insert(e); return null; });
        // Camera permission is granted so that tapping the photo field starts the camera intent
        // checked below.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        FreeFormActivity f = buildActivity(FreeFormActivity.class, new Intent(app, FreeFormActivity.class)
                .putExtra("order_id", 1L).putExtra("form_id", 2L).putExtra("entry_id", 0L)).setup().get();
        ViewGroup fields = f.findViewById(R.id.form_fields);
        // Field 0 is the text input filled next, and field 3 is the photo field.
        idleUntil(() -> fields.getChildCount() == 4);
        ((TextInputLayout) fields.getChildAt(0)).getEditText().setText("Delle");
        fields.getChildAt(3).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(f).getNextStartedActivityForResult();
        // The camera intent's EXTRA_OUTPUT URI tells where the photo must land.
        String path = ((Uri) camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath();
        // Drops the first path segment and resolves the rest under the files dir, so
        // "/seg/dir/p.jpg" becomes filesDir/"dir/p.jpg".
        File photo = new File(app.getFilesDir(), path.substring(path.indexOf('/', 1) + 1));
        // The photo is written before RESULT_OK is delivered, as a camera app would leave it.
        Files.write(photo.toPath(), new byte[]{7});
        shadowOf(f).receiveResult(camera.intent, Activity.RESULT_OK, null);
        f.findViewById(R.id.btn_save).performClick();
        // Saving finishes the activity; waiting for that lets the entry and its attachment be
        // stored first.
        idleUntil(f::isFinishing);
        return photo.getName();
    }

    private RecyclerView list(int id) {
        idle();
        // Idles first so pending list updates settle, then looks in the fragment shown in
        // section_content.
        return main.getSupportFragmentManager().findFragmentById(R.id.section_content).getView().findViewById(id);
    }

    /** Lays the list out; rows: "#" + header title or the file name. */
    private String rows(int id) {
        RecyclerView rv = list(id);
        // An exact 900x5000 measure and layout makes the RecyclerView create child views; without
        // it getChildCount() would not reflect the adapter.
        rv.measure(makeMeasureSpec(900, EXACTLY), makeMeasureSpec(5000, EXACTLY));
        rv.layout(0, 0, 900, 5000);
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < rv.getChildCount(); i++) {
            // Header rows carry tvTitle and file rows carry file_name. Two groups give, for
            // example, "#1 x.jpg #2 y.jpg " with a trailing space.
            TextView t = rv.getChildAt(i).findViewById(R.id.tvTitle);
            s.append(t != null ? "#" + t.getText() : ((TextView) rv.getChildAt(i).findViewById(R.id.file_name)).getText()).append(' ');
        }
        return s.toString();
    }

    private void await(int id, String rows) throws Exception {
        // If idleUntil gives up with an AssertionError, assertEquals is run instead, so the
        // failure shows the expected and actual rows.
        try { idleUntil(() -> rows(id).equals(rows)); } catch (AssertionError e) { assertEquals(rows, rows(id)); }
    }

    private void click(int id, int row, int button, boolean confirm) {
        list(id).getChildAt(row).findViewById(button).performClick();
        // With confirm set, the positive button of the latest AlertDialog is pressed.
        if (confirm) ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    private int badge(int tab) {
        BadgeDrawable b = ((TabLayout) main.findViewById(R.id.tabs)).getTabAt(tab).getBadge();
        // A missing or hidden badge counts as 0.
        return b != null && b.isVisible() ? b.getNumber() : 0;
    }

    @Test
    public void listsUnsyncedFilesAndUploadsPerOrderAndTour() throws Exception {
        // Expected lists: orders "#1 o1 #2 o2" and tours "#1 t1". Badge 0 counts order files (2)
        // and badge 2 counts tour files (1).
        String o1 = file(1L, null), o2 = file(2L, null), t1 = file(null, 1L);
        open();
        await(ORDERS, "#1 " + o1 + " #2 " + o2 + " ");
        await(TOURS, "#1 " + t1 + " ");
        assertEquals(2, badge(0));
        assertEquals(1, badge(2));
        // Row 0 is the "#1" header; its upload button takes that group, so only order 2's file is
        // left listed.
        click(ORDERS, 0, R.id.upload_button, false);
        click(TOURS, 0, R.id.upload_button, false);
        await(ORDERS, "#2 " + o2 + " ");
        await(TOURS, "");
        assertNotNull(backend.file("Order", 1L, o1));
        assertNotNull(backend.file("Tour", 1L, t1));
        assertEquals(1, badge(0));
    }

    @Test
    public void uploadAllMarksOnlyWhatTheBackendTookAndFollowsTheBroadcast() throws Exception {
        // Order 99 is unknown to the backend, so its file stays in the list after the upload.
        String ok = file(1L, null), unknownOrder = file(99L, null), t1 = file(null, 1L);
        attachment(3, 1, 1L, "L1", "a");
        // Both attachments belong to order 3, form 1. Only the first has an entry id; the second,
        // with only local id "L2", is the one still listed afterwards.
        attachment(3, 1, null, "L2", "b");
        open();
        idleUntil(() -> badge(1) == 2);
        // Upload-all runs from the toolbar menu; the forms badge then drops from 2 to 1.
        shadowOf(main).clickMenuItem(R.id.action_upload);
        idleUntil(() -> badge(1) == 1);
        await(FORMS, "#Übergabeprotokoll b.JPG ");
        await(ORDERS, "#99 " + unknownOrder + " ");
        await(TOURS, "");
        assertNotNull(backend.file("Order", 1L, ok));
        assertNotNull(backend.file("FreeFormEntry", 1L, "a.JPG"));
        assertEquals(1, badge(0));
    }

    @Test
    public void deletesOneFileAndAllOfATourAfterConfirmation() throws Exception {
        // Two files for order 1. Row 0 is the header, so the delete button in row 1 removes a.
        String a = file(1L, null), b = file(1L, null), t = file(null, 1L);
        open();
        await(ORDERS, "#1 " + a + " " + b + " ");
        click(ORDERS, 1, R.id.delete_button, true);
        await(ORDERS, "#1 " + b + " ");
        assertFalse(new File(FilesService.getOrderDir(app, 1L), a).exists());
        await(TOURS, "#1 " + t + " ");
        // Deleting from the tour header row removes every file of that tour, after the dialog is
        // confirmed.
        click(TOURS, 0, R.id.delete_button, true);
        await(TOURS, "");
        // The order list is unaffected by the tour deletion.
        assertEquals("#1 " + b + " ", rows(ORDERS));
        assertFalse(new File(FilesService.getTourDir(app, 1L), t).exists());
    }

    @Test
    public void groupsFormAttachmentsPerOrderFormAndEntry() throws Exception {
        // Two attachments of order 1, form 23, entry 4 share one group, expected with an empty
        // title ("# a.JPG c.JPG"). Order 12, form 3 forms the "#Lieferschein" group.
        attachment(1, 23, 4L, null, "a");
        attachment(1, 23, 4L, null, "c");
        attachment(12, 3, 4L, null, "b");
        main = startMain("fahrer").get();
        // The photo is taken before the files section is opened, so the list is built with it
        // already stored.
        String photo = photoThroughForm();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.section_files, 0);
        await(FORMS, "#Schadensprotokoll " + photo + " # a.JPG c.JPG #Lieferschein b.JPG ");
        // Finds the laid-out row index of the "#Schadensprotokoll" header and presses its upload
        // button.
        click(FORMS, Arrays.asList(rows(FORMS).split(" ")).indexOf("#Schadensprotokoll"), R.id.upload_button, false);
        await(FORMS, "# a.JPG c.JPG #Lieferschein b.JPG ");
        assertNotNull(backend.file("FreeFormEntry", 2L, photo));
        // a deleted entry's photos are no longer pending
        background(() -> { FormAttachmentService.deleteFreeFormEntryAttachmentFolder(app, 1L, 23L, 4L); return null; });
        assertTrue(background(() -> app.getDatabase().attachmentUploadStatusDao().getNotUploaded()).isEmpty());
    }
}
