/*
 * Room DAO for form templates: a list sorted by name, lookups by name or id (null when absent),
 * and a bulk save replacing rows by key.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.FreeForm;

import java.util.List;

@Dao
public interface FreeFormDao {
    /** All form templates (a mutable list). */
    @Query("SELECT * FROM FreeForm ORDER BY formName")
    List<FreeForm> loadAll();

    /**
     * When several forms share a name, SQLite returns one of them with no defined order.
     */
    @Query("SELECT * FROM FreeForm WHERE formName = :formName LIMIT 1")
    FreeForm findByName(String formName);

    @Query("SELECT * FROM FreeForm WHERE id = :formId")
    FreeForm find(Long formId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FreeForm> forms);
}
