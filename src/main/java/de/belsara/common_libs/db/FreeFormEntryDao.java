/*
 * Room DAO for filled-in form entries of a tour or an order: LiveData lists per owner in id order,
 * lookup by id, inserts that replace by key, and deletion by id.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.FreeFormEntry;

import java.util.List;

@Dao
public interface FreeFormEntryDao {
    /** The smallest entry id, null when there are no entries (local entries get ids <= 0). */
    @Query("SELECT MIN(id) FROM FreeFormEntry")
    Long getMinId();

    @Query("SELECT * FROM FreeFormEntry WHERE id = :entryId")
    FreeFormEntry find(Long entryId);

    @Query("SELECT * FROM FreeFormEntry WHERE tourId = :tourId ORDER BY id")
    LiveData<List<FreeFormEntry>> findForTourAsync(Long tourId);

    @Query("SELECT * FROM FreeFormEntry WHERE orderId = :orderId ORDER BY id")
    LiveData<List<FreeFormEntry>> findForOrderAsync(Long orderId);

    /**
     * An entry whose id already exists replaces the stored one, so a backend entry that had the
     * same id as a local entry would overwrite it.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(FreeFormEntry entry);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<FreeFormEntry> entries);

    /**
     * Deleting an id that has no row does nothing.
     */
    @Query("DELETE FROM FreeFormEntry WHERE id = :entryId")
    void deleteById(Long entryId);
}
