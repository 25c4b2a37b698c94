package de.belsara.common_libs.db;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Insert;
import androidx.room.OnConflictStrategy;
import androidx.room.Query;
import androidx.room.Transaction;

import de.belsara.common_libs.models.Order;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.container.OrderComplete;

import java.util.List;

/** Orders and their status logs. */
@Dao
public interface OrderDao {
    @Query("SELECT * FROM orders WHERE id = :orderId")
    Order find(Long orderId);

    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    OrderComplete findComplete(Long orderId);

    @Transaction
    @Query("SELECT * FROM orders WHERE id = :orderId")
    LiveData<OrderComplete> findCompleteAsync(Long orderId);

    @Query("SELECT * FROM orders ORDER BY targetDate, id")
    LiveData<List<Order>> loadAllAsync();

    /** The operator's orders that are not ended (statusId other than END). */
    @Query("SELECT * FROM orders WHERE operatorId = :operatorId AND (statusId IS NULL OR statusId != :endStatus) ORDER BY targetDate, id")
    LiveData<List<Order>> findForOperatorAsync(Long operatorId, String endStatus);

    @Query("SELECT * FROM orders WHERE statusId = :statusId ORDER BY targetDate DESC, id DESC")
    LiveData<List<Order>> findByStatusAsync(String statusId);

    /** The operator's orders that are not in the list leave the operator; the rows stay for the archive. */
    @Query("UPDATE orders SET operatorId = NULL WHERE operatorId = :operatorId AND id NOT IN (:ids)")
    void releaseAllExcept(Long operatorId, List<Long> ids);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insert(Order order);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(Order order);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertAll(List<Order> orders);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertOrReplace(OrderStatusLog statusLog);

    @Insert(onConflict = OnConflictStrategy.REPLACE)
    void insertStatusLogs(List<OrderStatusLog> statusLogs);

    /** The highest status log index of the order, 0 when it has none. */
    @Query("SELECT COALESCE(MAX(`index`), 0) FROM OrderStatusLog WHERE orderId = :orderId")
    int getMaxOrderStatusLog(Long orderId);

    @Query("SELECT * FROM OrderStatusLog WHERE synced = 0 ORDER BY localId")
    List<OrderStatusLog> getUnsyncedStatusLogs();

    @Query("SELECT * FROM OrderStatusLog WHERE orderId = :orderId ORDER BY timestamp, localId")
    LiveData<List<OrderStatusLog>> getStatusLogsAsync(Long orderId);

    @Query("SELECT * FROM OrderStatusLog WHERE orderId = :orderId AND synced = 0 ORDER BY timestamp, localId")
    LiveData<List<OrderStatusLog>> getNotPersistedStatusLogsAsync(Long orderId);

    /** Deletes the order's uploaded logs (keeps those still to be uploaded). */
    @Query("DELETE FROM OrderStatusLog WHERE orderId = :orderId AND synced = 1")
    void deleteSyncedStatusLogs(Long orderId);
}
