/*
 * Room row recording one order status change, with its time, user, optional position, cargo map
 * and an ordering index.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;

/**
 * A status change of an order. {@code id} is the backend id; rows are keyed by the local {@code localId}.
 * {@code synced} is false while the log still has to be uploaded (local only, not in JSON).
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OrderStatusLog {
    /**
     * Room's key, generated on insert when null. It is hidden from JSON, so it never leaves the
     * device, and a copy read from the server arrives with it null and gets a fresh local key.
     */
    @PrimaryKey(autoGenerate = true)
    @JsonIgnore
    private Long localId;
    /**
     * Server id. It is nullable and separate from the row key, so a log created on the device can
     * be stored before the server has assigned an id.
     */
    private Long id;
    private Long orderId;
    private String statusId;
    private Date timestamp;
    private Long userId;
    private GeoLocation position;
    private HashMap<String, Object> cargo;
    /**
     * Boxed, so a missing index stays null, and any ordering by it has to handle null.
     */
    private Integer index;
    @JsonIgnore
    private boolean synced = true;

    public Long getLocalId() { return localId; }
    public void setLocalId(Long localId) { this.localId = localId; }
    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public GeoLocation getPosition() { return position; }
    public void setPosition(GeoLocation position) { this.position = position; }
    public HashMap<String, Object> getCargo() { return cargo; }
    public void setCargo(HashMap<String, Object> cargo) { this.cargo = cargo; }
    public Integer getIndex() { return index; }
    public void setIndex(Integer index) { this.index = index; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
}
