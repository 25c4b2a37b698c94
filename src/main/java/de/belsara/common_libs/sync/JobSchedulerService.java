package de.belsara.common_libs.sync;

import android.app.job.JobParameters;
import android.app.job.JobService;
import android.content.Intent;
import android.util.Log;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.tasks.UploadFilesTask;

/**
 * Runs the app's scheduled jobs on a background thread: job {@value #JOB_SYNC_ACTION} runs the
 * SyncService action named in its extra {@value #ACTION_INTENT_KEY} (e.g. uploading the unsynced
 * order status logs), job {@value #JOB_SYNC_FILES} (periodic) uploads the unsynced files.
 */
public class JobSchedulerService extends JobService {
    private static final String TAG = "JobSchedulerService";

    public static final int JOB_SYNC_ACTION = 11;
    public static final int JOB_SYNC_FILES = 12;
    public static final String ACTION_INTENT_KEY = "de.belsara.common_libs.libs.ACTION_INTENT_KEY";

    @Override
    public boolean onStartJob(JobParameters params) {
        CargoApplication app = (CargoApplication) getApplicationContext();
        app.getAppExecutors().networkIO().execute(() -> {
            boolean retry = false;
            if (params.getJobId() == JOB_SYNC_ACTION) {
                String action = params.getExtras().getString(ACTION_INTENT_KEY);
                retry = !SyncService.handleAction(app, new Intent(action));
            } else if (params.getJobId() == JOB_SYNC_FILES) {
                // UploadFilesTask sends the SYNC_IMAGE_UPLOAD_END broadcast itself.
                new UploadFilesTask(app).uploadAll();
            } else {
                Log.e(TAG, "Unknown job " + params.getJobId());
            }
            jobFinished(params, retry);
        });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
