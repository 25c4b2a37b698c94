/*
 * Room data access for tour status logs: a lookup by id, a tour's logs in time order both blocking
 * and live, and REPLACE inserts for single logs or lists.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.TourStatusLog;

import java.util.List;

@Dao
public interface TourStatusLogDao {
    /**
     * Blocking; returns null when no log has this id.
     */
    @Query("SELECT * FROM TourStatusLog WHERE id = :tourStatusLogId")
    TourStatusLog find(Long tourStatusLogId);

    /** The tour's logs in time order. */
    @Query("SELECT * FROM TourStatusLog WHERE tourId = :tourId ORDER BY timestamp, id")
    List<TourStatusLog> loadAllForTour(Long tourId);

    /**
     * Live form of loadAllForTour with the same order; id breaks ties between equal timestamps.
     */
    @Query("SELECT * FROM TourStatusLog WHERE tourId = :tourId ORDER BY timestamp, id")
    LiveData<List<TourStatusLog>> loadAllForTourAsync(Long tourId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(TourStatusLog tourStatusLog);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<TourStatusLog> tourStatusLogs);
}
