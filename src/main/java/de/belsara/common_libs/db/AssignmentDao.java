/*
 * Room DAO reading Assignment rows by id or by a list of ids, and saving single rows with replace
 * on conflict.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Assignment;

import java.util.List;

@Dao
public interface AssignmentDao {
    @Query("SELECT * FROM Assignment WHERE id = :assignmentId")
    Assignment find(Long assignmentId);

    /** The assignments with the given ids, ordered by id. */
    @Query("SELECT * FROM Assignment WHERE id IN (:ids) ORDER BY id")
    List<Assignment> findList(Long... ids);

    /**
     * Same behaviour as insertOrReplace: a row with an equal primary key is deleted and rewritten.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Assignment assignment);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Assignment assignment);
}
