/*
 * Room DAO tracking attachment uploads by an uploaded flag: getNotUploaded lists rows still at 0
 * in id order, and markUploaded sets one row to 1.
 */
package de.belsara.common_libs.db;

import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Update;

import de.belsara.common_libs.models.meta.AttachmentUploadStatus;

import java.util.List;

@Dao
public interface AttachmentUploadStatusDao {
    @Query("SELECT * FROM AttachmentUploadStatus WHERE uploaded = 0 ORDER BY id")
    List<AttachmentUploadStatus> getNotUploaded();

    /**
     * Returns the row id of the stored row; with REPLACE, an existing row with the same id is
     * removed first.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE)
    long insert(AttachmentUploadStatus status);

    @Update
    void update(AttachmentUploadStatus status);

    @Query("UPDATE AttachmentUploadStatus SET uploaded = 1 WHERE id = :id")
    void markUploaded(Long id);

    /**
     * Removes every status of the entry, uploaded or not.
     */
    @Query("DELETE FROM AttachmentUploadStatus WHERE entryId = :entryId")
    void deleteByEntryId(Long entryId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<AttachmentUploadStatus> statuses);
}
