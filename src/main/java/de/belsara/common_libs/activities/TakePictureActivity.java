/*
 * Opens the camera app through the TakePicture contract, giving it a FileProvider URI for a new
 * file of the tour. Once a non-empty picture comes back, it registers that file with the tour and
 * the optional assignment. The target file is kept in the field file, which is saved across
 * re-creation because the camera result can arrive in a new instance of this activity. Each result
 * either deletes a failed or empty file and finishes, or registers the picture on the disk I/O
 * executor. It then relaunches the camera when repeat is set, or finishes.
 */
package de.belsara.common_libs.activities;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import java.io.File;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.util.FilesService;
import de.belsara.common_libs.util.IntentInvoker;

/**
 * Takes a picture with the camera app into a new file in the tour's folder and registers it as an
 * unsynced FileData (of the tour, and of the assignment when given), which the file sync uploads.
 * With repeat the camera opens again after each picture until the user cancels.
 */
public class TakePictureActivity extends AppCompatActivity {
    private static final String TAG = "TakePictureActivity";
    private static final String EXTRA_TOUR_ID = "tour_id";
    private static final String EXTRA_ASSIGNMENT_ID = "assignment_id";
    private static final String EXTRA_REPEAT = "repeat";
    /**
     * Bundle key for the absolute path of the pending file.
     */
    private static final String STATE_FILE = "file";

    private Long tourId;
    private Long assignmentId;
    private boolean repeat;
    /**
     * The file that the current camera launch writes to. startCamera sets it and onPictureTaken
     * reads it.
     */
    private File file;

    /**
     * Registered in a field initializer because the Activity Result API requires registration
     * before the activity is started.
     */
    private final ActivityResultLauncher<Uri> takePicture =
            registerForActivityResult(new ActivityResultContracts.TakePicture(), this::onPictureTaken);

    /**
     * The ids are stored as boxed Longs, so onCreate reads them back with getSerializableExtra and
     * keeps null distinct from 0.
     */
    public static void takePictureForTour(Activity activity, Long tourId, Long assignmentId, boolean repeat) {
        Intent intent = new Intent(activity, TakePictureActivity.class);
        intent.putExtra(EXTRA_TOUR_ID, tourId);
        intent.putExtra(EXTRA_ASSIGNMENT_ID, assignmentId);
        intent.putExtra(EXTRA_REPEAT, repeat);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        tourId = (Long) getIntent().getSerializableExtra(EXTRA_TOUR_ID);
        assignmentId = (Long) getIntent().getSerializableExtra(EXTRA_ASSIGNMENT_ID);
        repeat = getIntent().getBooleanExtra(EXTRA_REPEAT, false);
        // After re-creation the camera is not started again. Only the pending file is restored, so
        // the launcher callback can find it.
        if (savedInstanceState != null) {
            // The camera is still open; its result arrives after re-creation.
            String path = savedInstanceState.getString(STATE_FILE);
            file = path != null ? new File(path) : null;
            return;
        }
        // Checked only on first creation; the activity finishes before any file is created.
        if (tourId == null) {
            Log.e(TAG, "Keine Tour angegeben");
            finish();
            return;
        }
        startCamera();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (file != null) {
            outState.putString(STATE_FILE, file.getAbsolutePath());
        }
    }

    private void startCamera() {
        // Each launch gets a fresh file, so with repeat every picture lands in its own file.
        file = FilesService.newTourFile(this, tourId, "jpg");
        try {
            // The camera app writes through this content URI, so the authority must match the
            // app's FileProvider declaration.
            takePicture.launch(FileProvider.getUriForFile(this, IntentInvoker.FILE_PROVIDER_AUTHORITY, file));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "Keine Kamera-App", e);
            Toast.makeText(this, R.string.tour_no_camera_app, Toast.LENGTH_LONG).show();
            finish();
        }
    }

    private void onPictureTaken(Boolean success) {
        // Copied into a local before startCamera can replace the field, so the background
        // registration below uses this picture's file.
        File taken = file;
        // A cancelled or failed capture, no pending file, a missing file or a zero-length file all
        // count as no picture.
        if (!Boolean.TRUE.equals(success) || taken == null || !taken.exists() || taken.length() == 0) {
            // A leftover empty or partial file is deleted so it does not stay among the tour's
            // files.
            if (taken != null && taken.exists()) {
                taken.delete();
            }
            finish();
            return;
        }
        CargoApplication app = (CargoApplication) getApplication();
        // Registration runs in the background while the toast and the next launch go ahead at
        // once.
        app.getAppExecutors().diskIO().execute(() -> FilesService.register(app, taken, null, tourId, assignmentId));
        Toast.makeText(this, R.string.tour_picture_saved, Toast.LENGTH_SHORT).show();
        // With repeat, the loop ends only when a capture is cancelled or fails, through the branch
        // above.
        if (repeat) {
            startCamera();
        } else {
            finish();
        }
    }
}
