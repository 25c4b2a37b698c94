/*
 * Room data access for result statuses: a live list sorted by name, refreshed by a bulk insert
 * that replaces rows with an existing key.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.ResultStatus;

import java.util.List;

@Dao
public interface ResultStatusDao {
    @Query("SELECT * FROM ResultStatus ORDER BY name")
    LiveData<List<ResultStatus>> loadAllAsync();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<ResultStatus> resultStatuses);
}
