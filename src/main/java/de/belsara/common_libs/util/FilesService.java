package de.belsara.common_libs.util;

import android.content.Context;
import android.util.Log;
import android.webkit.MimeTypeMap;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.db.FileDataDao;
import de.belsara.common_libs.models.FileData;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Files of orders and tours (photos, signatures, documents) and their FileData rows.
 * Order files live in {@code <filesDir>/orders/<orderId>/}, tour files in {@code <filesDir>/tours/<tourId>/}.
 * A file is "unsynced" until UploadFilesTask has sent it to the backend.
 */
public final class FilesService {
    private static final String TAG = "FilesService";
    private static final String DEFAULT_MIME_TYPE = "application/octet-stream";

    private FilesService() {
    }

    public static File getOrderDir(Context context, Long orderId) {
        return mkdirs(new File(context.getFilesDir(), "orders/" + orderId));
    }

    public static File getTourDir(Context context, Long tourId) {
        return mkdirs(new File(context.getFilesDir(), "tours/" + tourId));
    }

    /** A new file (not created yet) in the order's folder, named after the current time. */
    public static File newOrderFile(Context context, Long orderId, String ext) {
        return new File(getOrderDir(context, orderId), newFileName(ext));
    }

    /** A new file (not created yet) in the tour's folder, named after the current time. */
    public static File newTourFile(Context context, Long tourId, String ext) {
        return new File(getTourDir(context, tourId), newFileName(ext));
    }

    /**
     * Registers a written file as an unsynced FileData row and returns it. Blocking (database).
     */
    public static FileData register(Context context, File file, Long orderId, Long tourId, Long assignmentId) {
        FileData fileData = new FileData();
        fileData.setFileName(file.getName());
        fileData.setPath(file.getAbsolutePath());
        fileData.setOrderId(orderId);
        fileData.setTourId(tourId);
        fileData.setAssignmentId(assignmentId);
        fileData.setCreated(new Date());
        fileData.setSynced(false);
        fileData.setId(dao(context).insert(fileData));
        return fileData;
    }

    /**
     * The local file of a FileData row: its path when set, else in its order's folder, or in its
     * tour's folder if it has no order.
     */
    public static File getFile(Context context, FileData fileData) {
        if (fileData.getPath() != null) {
            return new File(fileData.getPath());
        }
        File dir = fileData.getOrderId() != null
                ? getOrderDir(context, fileData.getOrderId())
                : getTourDir(context, fileData.getTourId());
        return new File(dir, fileData.getFileName());
    }

    /** The MIME type after the file extension; never null. */
    public static String getMimeType(String path) {
        int dot = path == null ? -1 : path.lastIndexOf('.');
        if (dot < 0 || dot < path.lastIndexOf('/')) {
            return DEFAULT_MIME_TYPE;
        }
        String ext = path.substring(dot + 1).toLowerCase(Locale.ROOT);
        switch (ext) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "pdf":
                return "application/pdf";
            case "txt":
                return "text/plain";
        }
        String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
        return type != null ? type : DEFAULT_MIME_TYPE;
    }

    /** Deletes the file and its row, on the disk executor. */
    public static void deleteFile(Context context, FileData fileData) {
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> delete(app, fileData));
    }

    /** Deletes the unsynced files of an order and their rows, on the disk executor. */
    public static void deleteUnsyncedFilesForOrder(Context context, Long orderId) {
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            for (FileData fileData : dao(app).getUnsyncedForOrder(orderId)) {
                delete(app, fileData);
            }
        });
    }

    /**
     * Deletes the unsynced files of a tour and their rows, on the disk executor.
     */
    public static void deleteUnsyncedFilesForTour(Context context, Long tourId) {
        CargoApplication app = (CargoApplication) context.getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            for (FileData fileData : dao(app).getUnsyncedForTour(tourId)) {
                delete(app, fileData);
            }
        });
    }

    private static void delete(Context context, FileData fileData) {
        File file = getFile(context, fileData);
        if (file.exists() && !file.delete()) {
            Log.w(TAG, "Could not delete " + file);
        }
        dao(context).delete(fileData);
    }

    private static FileDataDao dao(Context context) {
        return ((CargoApplication) context.getApplicationContext()).getDatabase().fileDataDao();
    }

    private static String newFileName(String ext) {
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.GERMANY).format(new Date()) + "." + ext;
    }

    private static File mkdirs(File dir) {
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Log.w(TAG, "Could not create " + dir);
        }
        return dir;
    }
}
