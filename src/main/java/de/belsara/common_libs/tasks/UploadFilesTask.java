package de.belsara.common_libs.tasks;

import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.common.io.Files;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.FileData;
import de.belsara.common_libs.models.meta.AttachmentUploadStatus;
import de.belsara.common_libs.util.FilesService;
import de.belsara.common_libs.util.FormAttachmentService;

import java.io.File;
import java.io.IOException;
import java.util.List;

import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Uploads the unsynced order/tour files and the not yet uploaded form attachments, marks them as
 * synced/uploaded and then sends the local broadcast {@link #ACTION_UPLOAD_END}. The result is
 * true when everything was uploaded.
 */
public class UploadFilesTask extends AsyncTask<Void, Void, Boolean> {
    private static final String TAG = "UploadFilesTask";
    public static final String ACTION_UPLOAD_END = "de.belsara.cargo.app.intent.SYNC_IMAGE_UPLOAD_END";

    private final CargoApplication app;

    public UploadFilesTask(CargoApplication app) {
        this.app = app;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return uploadAll();
    }

    /** Uploads every unsynced file and attachment. Blocking. */
    public boolean uploadAll() {
        AppDatabase db = app.getDatabase();
        boolean ok = uploadFiles(db.fileDataDao().getUnsynced());
        for (AttachmentUploadStatus status : db.attachmentUploadStatusDao().getNotUploaded()) {
            ok &= uploadAttachment(status);
        }
        sendUploadEnd();
        return ok;
    }

    /** Uploads the unsynced files of an order. Blocking. */
    public boolean uploadForOrder(Long orderId) {
        boolean ok = uploadFiles(app.getDatabase().fileDataDao().getUnsyncedForOrder(orderId));
        sendUploadEnd();
        return ok;
    }

    /** Uploads the unsynced files of a tour. Blocking. */
    public boolean uploadForTour(Long tourId) {
        boolean ok = uploadFiles(app.getDatabase().fileDataDao().getUnsyncedForTour(tourId));
        sendUploadEnd();
        return ok;
    }

    /** Uploads the given form attachments (e.g. those of one entry). Blocking. */
    public boolean uploadAttachments(List<AttachmentUploadStatus> statuses) {
        boolean ok = true;
        for (AttachmentUploadStatus status : statuses) {
            ok &= uploadAttachment(status);
        }
        sendUploadEnd();
        return ok;
    }

    private boolean uploadFiles(List<FileData> files) {
        boolean ok = true;
        for (FileData fileData : files) {
            ok &= uploadFile(fileData);
        }
        return ok;
    }

    /** POST Order/{id}/files/{name} (or Tour/{id}/files/{name}) with the file's bytes. */
    private boolean uploadFile(FileData fileData) {
        String owner = fileData.getOrderId() != null
                ? "Order/" + fileData.getOrderId()
                : "Tour/" + fileData.getTourId();
        File file = FilesService.getFile(app, fileData);
        if (!post(owner + "/files", file)) {
            return false;
        }
        fileData.setSynced(true);
        app.getDatabase().fileDataDao().update(fileData);
        return true;
    }

    /** POST FreeFormEntry/{entryId}/attachments/{filename} with the attachment's bytes. */
    private boolean uploadAttachment(AttachmentUploadStatus status) {
        if (status.getEntryId() == null || status.getEntryId() <= 0) {
            // The entry itself is not on the server yet; its attachments follow once it is.
            Log.i(TAG, "Entry of attachment " + status.getFilename() + " not persisted yet");
            return true;
        }
        String name = Files.getNameWithoutExtension(status.getFilename());
        File file = status.getLocalId() == null
                ? FormAttachmentService.getFreeFormEntryAttachmentFile(app, status.getOrderId(), status.getFormId(), status.getEntryId(), name, "JPG")
                : FormAttachmentService.getFreeFormEntryAttachmentFile(app, status.getOrderId(), status.getFormId(), status.getLocalId(), name, "JPG");
        if (!post("FreeFormEntry/" + status.getEntryId() + "/attachments", file)) {
            return false;
        }
        status.setUploaded(true);
        app.getDatabase().attachmentUploadStatusDao().update(status);
        return true;
    }

    /** Posts the file's bytes to {@code <api>/<path>/<file name>}; true on a 2xx answer. */
    private boolean post(String path, File file) {
        if (!file.isFile()) {
            Log.e(TAG, "File missing: " + file);
            return false;
        }
        HttpUrl base = HttpUrl.parse(app.getBackend().getApiUrl());
        if (base == null) {
            Log.e(TAG, "Invalid server URL " + app.getBackend().getApiUrl());
            return false;
        }
        HttpUrl url = base.newBuilder().addPathSegments(path).addPathSegment(file.getName()).build();
        RequestBody body = RequestBody.create(MediaType.parse(FilesService.getMimeType(file.getPath())), file);
        try (Response response = app.getBackend().execute(new Request.Builder().url(url).post(body).build())) {
            if (!response.isSuccessful()) {
                Log.e(TAG, String.format("Upload %s: %d %s", url, response.code(), response.message()));
                return false;
            }
            return true;
        } catch (IOException e) {
            Log.e(TAG, "Upload " + url + " failed", e);
            return false;
        }
    }

    private void sendUploadEnd() {
        LocalBroadcastManager.getInstance(app).sendBroadcast(new Intent(ACTION_UPLOAD_END));
    }
}
