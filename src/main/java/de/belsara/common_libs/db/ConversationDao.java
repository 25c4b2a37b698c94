/*
 * Room DAO for Conversation rows, offering plain lookups and LiveData variants that re-emit
 * whenever the Conversation table changes. A conversation either carries an orderId or, with
 * orderId null, belongs to an operator. deleteAllExcept prunes rows whose ids are not in a given
 * list.
 */
package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;

import de.belsara.common_libs.models.Conversation;

import java.util.List;

@Dao
public interface ConversationDao {
    @Query("SELECT * FROM Conversation WHERE id = :conversationId")
    Conversation find(Long conversationId);

    @Query("SELECT * FROM Conversation WHERE id = :conversationId")
    LiveData<Conversation> findAsync(Long conversationId);

    /** The order's conversation; emits null while there is none. */
    @Query("SELECT * FROM Conversation WHERE orderId = :orderId LIMIT 1")
    LiveData<Conversation> findForOrderAsync(Long orderId);

    /** The operator's own conversation (not tied to an order), or null. */
    @Query("SELECT * FROM Conversation WHERE operatorId = :operatorId AND orderId IS NULL LIMIT 1")
    Conversation findForOperator(Long operatorId);

    /**
     * Newest first; rows with a null timestamp come last, since SQLite sorts NULL lowest.
     */
    @Query("SELECT * FROM Conversation ORDER BY timestamp DESC")
    LiveData<List<Conversation>> loadAllAsync();

    /**
     * Keeps only rows whose id is in ids; an empty list matches no id, so every conversation is
     * deleted.
     */
    @Query("DELETE FROM Conversation WHERE id NOT IN (:ids)")
    void deleteAllExcept(List<Long> ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Conversation conversation);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Conversation> conversations);
}
