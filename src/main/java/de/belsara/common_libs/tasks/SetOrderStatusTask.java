package de.belsara.common_libs.tasks;

import android.os.AsyncTask;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.sync.SyncService;

/**
 * Uploads the order status logs that are not synced yet; the result tells whether all of them
 * were uploaded.
 */
public class SetOrderStatusTask extends AsyncTask<Void, Void, Boolean> {
    private final CargoApplication app;

    public SetOrderStatusTask(CargoApplication app) {
        this.app = app;
    }

    @Override
    protected Boolean doInBackground(Void... voids) {
        return SyncService.uploadOrderStatusLogs(app);
    }
}
