package de.belsara.common_libs.viewmodel;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.api.ApiResult;
import de.belsara.common_libs.api.Backend;
import de.belsara.common_libs.db.AppDatabase;
import de.belsara.common_libs.models.Tour;
import de.belsara.common_libs.models.TourStatusLog;

/**
 * Status logs of one tour, shared by TourDashboard and its step dialog. Sending and reverting go
 * through the backend first; what it answers is stored locally and the logs are reloaded.
 */
public class TourViewModel extends AndroidViewModel {
    private static final String TAG = "TourViewModel";

    private final CargoApplication cargoApplication;
    private Long tourId;

    public final MutableLiveData<List<TourStatusLog>> tourStatusLogsLiveData = new MutableLiveData<>();
    /** The tour's latest log that is not deleted, null when there is none. */
    public final MutableLiveData<TourStatusLog> currentStatusLogLiveData = new MutableLiveData<>();

    public TourViewModel(@NonNull Application application) {
        super(application);
        cargoApplication = (CargoApplication) application;
    }

    public void setTourId(Long tourId) {
        this.tourId = tourId;
    }

    /** Starts loading the tour's logs from the database into tourStatusLogsLiveData. */
    public LiveData<List<TourStatusLog>> getTourStatusLogs() {
        cargoApplication.getAppExecutors().diskIO().execute(() -> {
            List<TourStatusLog> logs = loadLogs(tourId);
            cargoApplication.getAppExecutors().mainThread().execute(() -> publish(logs));
        });
        return tourStatusLogsLiveData;
    }

    /**
     * POSTs the log to {@code Tour/{tourId}/status}. The log the backend answers is stored and the
     * tour's current step set to its step; SUCCESS carries that log.
     */
    public LiveData<ApiResult<TourStatusLog>> sendTourStatusLog(TourStatusLog log) {
        MutableLiveData<ApiResult<TourStatusLog>> result = new MutableLiveData<>(ApiResult.loading());
        cargoApplication.getAppExecutors().networkIO().execute(() -> {
            try {
                TourStatusLog stored = cargoApplication.getBackend()
                        .post("Tour/" + log.getTourId() + "/status", log, TourStatusLog.class);
                AppDatabase db = cargoApplication.getDatabase();
                db.tourStatusLogDao().insertOrReplace(stored);
                Tour tour = db.tourDao().find(stored.getTourId());
                if (tour != null) {
                    tour.setCurrentStep(stored.getStepId());
                    db.tourDao().insertOrReplace(tour);
                }
                List<TourStatusLog> logs = loadLogs(stored.getTourId());
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    publish(logs);
                    result.setValue(ApiResult.success(stored));
                });
            } catch (Backend.BackendException e) {
                Log.e(TAG, "sendTourStatusLog", e);
                result.postValue(ApiResult.error(e));
            }
        });
        return result;
    }

    /**
     * POSTs {@code TourStatusLog/{id}/revert}: the backend marks the log (and in a tour that is not
     * free every later one) deleted and moves the tour's current step back. The changed logs and
     * the tour are stored and the logs reloaded before SUCCESS is emitted.
     */
    public LiveData<ApiResult<Object>> revertTourStatusLog(TourStatusLog log) {
        MutableLiveData<ApiResult<Object>> result = new MutableLiveData<>(ApiResult.loading());
        cargoApplication.getAppExecutors().networkIO().execute(() -> {
            try {
                Backend backend = cargoApplication.getBackend();
                TourStatusLog[] changed = backend.post("TourStatusLog/" + log.getId() + "/revert", log, TourStatusLog[].class);
                Tour tour = backend.get("Tour/" + log.getTourId(), Tour.class);
                AppDatabase db = cargoApplication.getDatabase();
                List<TourStatusLog> changedList = changed != null ? Arrays.asList(changed) : Collections.emptyList();
                db.tourStatusLogDao().insertAll(changedList);
                if (tour != null) {
                    db.tourDao().insertOrReplace(tour);
                }
                List<TourStatusLog> logs = loadLogs(log.getTourId());
                cargoApplication.getAppExecutors().mainThread().execute(() -> {
                    publish(logs);
                    result.setValue(ApiResult.success(changedList));
                });
            } catch (Backend.BackendException e) {
                Log.e(TAG, "revertTourStatusLog", e);
                result.postValue(ApiResult.error(e));
            }
        });
        return result;
    }

    private List<TourStatusLog> loadLogs(Long id) {
        return cargoApplication.getDatabase().tourStatusLogDao().loadAllForTour(id);
    }

    private void publish(List<TourStatusLog> logs) {
        tourStatusLogsLiveData.setValue(logs);
        currentStatusLogLiveData.setValue(latest(logs));
    }

    /** The not deleted log with the latest timestamp; on equal timestamps the later one in the list. */
    private static TourStatusLog latest(List<TourStatusLog> logs) {
        TourStatusLog latest = null;
        if (logs == null) {
            return null;
        }
        for (TourStatusLog log : logs) {
            if (Boolean.TRUE.equals(log.getDeleted())) {
                continue;
            }
            if (latest == null || latest.getTimestamp() == null
                    || (log.getTimestamp() != null && !log.getTimestamp().before(latest.getTimestamp()))) {
                latest = log;
            }
        }
        return latest;
    }
}
