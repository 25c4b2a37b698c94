/*
 * Room data access for operator users: lookups by id, a full list ordered by id, and inserts that
 * replace a row with the same key.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.OperatorUser;

import java.util.List;

@Dao
public interface OperatorUserDao {
    /**
     * Blocking query that returns null when no user has this id; run it off the main thread.
     */
    @Query("SELECT * FROM OperatorUser WHERE id = :operatorId")
    OperatorUser find(Long operatorId);

    @Query("SELECT * FROM OperatorUser WHERE id = :operatorId")
    LiveData<OperatorUser> findAsync(Long operatorId);

    @Query("SELECT * FROM OperatorUser ORDER BY id")
    List<OperatorUser> loadAll();

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(OperatorUser operatorUser);

    /**
     * Same REPLACE insert as insert(); either one may be used.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(OperatorUser operatorUser);
}
