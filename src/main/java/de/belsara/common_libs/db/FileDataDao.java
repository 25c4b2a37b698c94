/*
 * Room DAO over the FileData table, sorting files by owner (orderId or tourId) and by the synced
 * flag. The LiveData queries re-emit on any FileData change, while the plain List variants read
 * the same unsynced rows synchronously off the main thread. update writes back a changed row, such
 * as one with its synced flag set, and delete removes a row.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Delete;
import androidx.room.Update;

import de.belsara.common_libs.models.FileData;

import java.util.List;

/** Local files of orders and tours; synced = 0 marks files not uploaded yet. */
@Dao
public interface FileDataDao {
    @Query("SELECT * FROM FileData WHERE synced = 0 ORDER BY id")
    List<FileData> getUnsynced();

    /**
     * DISTINCT lists each order once however many of its files are pending; three unsynced files
     * of order 7 give [7].
     */
    @Query("SELECT DISTINCT orderId FROM FileData WHERE synced = 0 AND orderId IS NOT NULL ORDER BY orderId")
    LiveData<List<Long>> getUnsyncedOrdersAsync();

    @Query("SELECT DISTINCT tourId FROM FileData WHERE synced = 0 AND tourId IS NOT NULL ORDER BY tourId")
    LiveData<List<Long>> getUnsyncedToursAsync();

    /**
     * Counts files, not orders: those same three files give 3.
     */
    @Query("SELECT COUNT(*) FROM FileData WHERE synced = 0 AND orderId IS NOT NULL")
    LiveData<Integer> getUnsyncedOrderFileCount();

    @Query("SELECT COUNT(*) FROM FileData WHERE synced = 0 AND tourId IS NOT NULL")
    LiveData<Integer> getUnsyncedTourFileCount();

    @Query("SELECT * FROM FileData WHERE synced = 0 AND orderId = :orderId ORDER BY id")
    LiveData<List<FileData>> getUnsyncedForOrderAsync(Long orderId);

    @Query("SELECT * FROM FileData WHERE synced = 0 AND tourId = :tourId ORDER BY id")
    LiveData<List<FileData>> getUnsyncedForTourAsync(Long tourId);

    /** All files of the order, newest first. */
    @Query("SELECT * FROM FileData WHERE orderId = :orderId ORDER BY created DESC, id DESC")
    LiveData<List<FileData>> getForOrderAsync(Long orderId);

    /** All files of the tour, newest first. */
    @Query("SELECT * FROM FileData WHERE tourId = :tourId ORDER BY created DESC, id DESC")
    LiveData<List<FileData>> getForTourAsync(Long tourId);

    @Query("SELECT * FROM FileData WHERE synced = 0 AND orderId = :orderId ORDER BY id")
    List<FileData> getUnsyncedForOrder(Long orderId);

    @Query("SELECT * FROM FileData WHERE synced = 0 AND tourId = :tourId ORDER BY id")
    List<FileData> getUnsyncedForTour(Long tourId);

    /**
     * Returns the new row id; REPLACE on a conflicting primary key removes the old row first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(FileData fileData);

    @Update
    void update(FileData fileData);

    /**
     * Room matches the row by primary key only; other fields of the passed object play no part.
     */
    @Delete
    void delete(FileData fileData);
}
