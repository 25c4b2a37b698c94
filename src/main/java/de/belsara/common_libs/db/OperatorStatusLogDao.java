/*
 * Room data access for operator status logs: a live query for an operator's latest entry, and
 * REPLACE inserts, so a row whose key already exists is deleted and written again instead of
 * failing.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.OperatorStatusLog;

import java.util.List;

@Dao
public interface OperatorStatusLogDao {
    /** The operator's newest status log; emits null while there is none. */
    @Query("SELECT * FROM OperatorStatusLog WHERE operatorId = :operatorId ORDER BY timestamp DESC, id DESC LIMIT 1")
    LiveData<OperatorStatusLog> getLastAsync(Long operatorId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(OperatorStatusLog log);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<OperatorStatusLog> logs);
}
