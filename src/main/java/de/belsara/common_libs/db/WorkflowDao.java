/*
 * Room data access for workflows: blocking lookups by id or by assignment type, and a bulk insert
 * that replaces rows with an existing key.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Workflow;

import java.util.List;

@Dao
public interface WorkflowDao {
    @Query("SELECT * FROM Workflow WHERE id = :workflowId")
    Workflow find(Long workflowId);

    /**
     * With no ORDER BY, which row is returned when several share the type is not fixed; null when
     * none match.
     */
    @Query("SELECT * FROM Workflow WHERE assignmentType = :assignmentType LIMIT 1")
    Workflow findByAssignmentType(String assignmentType);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Workflow> workflows);
}
