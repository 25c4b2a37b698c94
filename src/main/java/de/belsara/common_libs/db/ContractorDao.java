/*
 * Room DAO loading Contractor rows for a set of ids and saving them in bulk with replace on
 * conflict.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Contractor;

import java.util.List;

@Dao
public interface ContractorDao {
    /**
     * Ids without a row are skipped, so the result can be shorter than the argument.
     */
    @Query("SELECT * FROM Contractor WHERE id IN (:ids) ORDER BY id")
    List<Contractor> findList(Long... ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Contractor> contractors);
}
