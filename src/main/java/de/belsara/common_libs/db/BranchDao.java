/*
 * Room DAO looking up one Branch by id (null if absent) and saving branches in bulk, replacing
 * rows with the same key.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Branch;

import java.util.List;

@Dao
public interface BranchDao {
    @Query("SELECT * FROM Branch WHERE id = :branchId")
    Branch find(Long branchId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Branch> branches);
}
