/*
 * Room data access for tours: lookups by id, live lists of tours that are not ended, a prune that
 * removes tours outside an id set, and REPLACE inserts.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Tour;

import java.util.List;

@Dao
public interface TourDao {
    @Query("SELECT * FROM Tour WHERE id = :tourId")
    Tour find(Long tourId);

    @Query("SELECT * FROM Tour WHERE id = :tourId")
    LiveData<Tour> findAsync(Long tourId);

    /**
     * A null statusId counts as not ended; id breaks ties between tours of the same date, so the
     * order stays stable.
     */
    @Query("SELECT * FROM Tour WHERE statusId IS NULL OR statusId <> :endStatus ORDER BY date, id")
    LiveData<List<Tour>> loadAllAsync(String endStatus);

    @Query("SELECT * FROM Tour WHERE operatorId = :operatorId AND (statusId IS NULL OR statusId <> :endStatus) ORDER BY date, id")
    LiveData<List<Tour>> loadForOperatorAsync(Long operatorId, String endStatus);

    /**
     * Deletes every tour whose id is absent from ids. Example: tours 1, 2 and 3 with ids [1, 3]
     * deletes tour 2.
     */
    @Query("DELETE FROM Tour WHERE id NOT IN (:ids)")
    void deleteAllExcept(List<Long> ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Tour tour);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Tour> tours);
}
