/*
 * Room DAO for chat messages: LiveData lists per conversation and of unread messages, both oldest
 * first with id breaking timestamp ties, an unread count, and a mark-read for a whole
 * conversation.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Message;

import java.util.List;

@Dao
public interface MessageDao {
    @Query("SELECT * FROM Message WHERE conversationId = :conversationId ORDER BY timestamp, id")
    LiveData<List<Message>> findForConversationAsync(Long conversationId);

    /** Number of unread messages of all conversations (never null). */
    @Query("SELECT COUNT(*) FROM Message WHERE `read` = 0")
    LiveData<Integer> getUnreadCountAsync();

    @Query("SELECT * FROM Message WHERE `read` = 0 ORDER BY timestamp, id")
    LiveData<List<Message>> getUnreadAsync();

    /**
     * Marks every message of the conversation at once; the LiveData queries above then re-emit,
     * because they observe the Message table.
     */
    @Query("UPDATE Message SET `read` = 1 WHERE conversationId = :conversationId")
    void markReadForConversation(Long conversationId);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Message message);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Message> messages);
}
