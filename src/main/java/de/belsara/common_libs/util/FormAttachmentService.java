package de.belsara.common_libs.util;

import android.content.Context;
import android.util.Log;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.FreeFormEntry;

import java.io.File;

/**
 * Attachments (photos) of free form entries. An entry's attachments live in
 * {@code <filesDir>/forms/<orderId>/<formId>/<entryKey>/} for orders and in
 * {@code <filesDir>/forms/tours/<tourId>/<assignmentId>/<formId>/<entryKey>/} for tours, where the
 * entry key is the entry's local id when it has one, otherwise its id.
 */
public final class FormAttachmentService {
    private static final String TAG = "FormAttachmentService";

    private FormAttachmentService() {
    }

    public static File getFreeFormEntryAttachmentFolder(Context context, Long orderId, Long formId, String entryKey) {
        return mkdirs(new File(context.getFilesDir(), "forms/" + orderId + "/" + formId + "/" + entryKey));
    }

    public static File getTourFreeFormEntryAttachmentFolder(Context context, Long tourId, Long assignmentId, Long formId, String entryKey) {
        return mkdirs(new File(context.getFilesDir(),
                "forms/tours/" + tourId + "/" + assignmentId + "/" + formId + "/" + entryKey));
    }

    public static File getFreeFormEntryAttachmentFile(Context context, Long orderId, Long formId, Long entryId,
                                                      String fileNameWithoutExtension, String extension) {
        return getFreeFormEntryAttachmentFile(context, orderId, formId, String.valueOf(entryId), fileNameWithoutExtension, extension);
    }

    public static File getFreeFormEntryAttachmentFile(Context context, Long orderId, Long formId, String localId,
                                                      String fileNameWithoutExtension, String extension) {
        return new File(getFreeFormEntryAttachmentFolder(context, orderId, formId, localId),
                fileNameWithoutExtension + "." + extension);
    }

    /**
     * Deletes the attachment folder of an order's form entry (under its id and its local id) and its
     * attachments' upload states.
     * Blocking; call it before the entry row is deleted.
     */
    public static void deleteFreeFormEntryAttachmentFolder(Context context, Long orderId, Long formId, Long entryId) {
        if (context == null) {
            Log.e(TAG, "No context, attachments of entry " + entryId + " not deleted");
            return;
        }
        for (String key : entryKeys(context, entryId)) {
            deleteRecursive(getFreeFormEntryAttachmentFolder(context, orderId, formId, key));
        }
        deleteUploadStatus(context, entryId);
    }

    /**
     * Deletes the attachment folder of a tour's form entry (under its id and its local id) and its
     * attachments' upload states.
     * Blocking; call it before the entry row is deleted.
     */
    public static void deleteTourFreeFormEntryAttachmentFolder(Context context, Long tourId, Long assignmentId, Long formId, Long entryId) {
        if (context == null) {
            Log.e(TAG, "No context, attachments of entry " + entryId + " not deleted");
            return;
        }
        for (String key : entryKeys(context, entryId)) {
            deleteRecursive(getTourFreeFormEntryAttachmentFolder(context, tourId, assignmentId, formId, key));
        }
        deleteUploadStatus(context, entryId);
    }

    /** Deletes the upload states of an entry's attachments, so they are no longer pending. */
    private static void deleteUploadStatus(Context context, Long entryId) {
        ((CargoApplication) context.getApplicationContext())
                .getDatabase().attachmentUploadStatusDao().deleteByEntryId(entryId);
    }

    /** The folder names an entry's attachments may be stored under: its id and its local id. */
    private static String[] entryKeys(Context context, Long entryId) {
        FreeFormEntry entry = ((CargoApplication) context.getApplicationContext())
                .getDatabase().freeFormEntryModel().find(entryId);
        if (entry == null || entry.getLocalId() == null) {
            return new String[]{String.valueOf(entryId)};
        }
        return new String[]{String.valueOf(entryId), entry.getLocalId()};
    }

    private static void deleteRecursive(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursive(child);
            }
        }
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
        }
    }

    private static File mkdirs(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        return dir;
    }
}
