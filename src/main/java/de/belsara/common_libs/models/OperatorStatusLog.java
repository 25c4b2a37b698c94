/*
 * Room row recording one operator status change at a given time. Unlike OrderStatusLog it has no
 * separate local key, no position and no synced flag.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.HashMap;

/** An operator status change (statusId is an OperatorStatus name; cargo may hold "extraWorkId"). */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperatorStatusLog {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long operatorId;
    private String statusId;
    private Date timestamp;
    /**
     * Declared as HashMap rather than Map, so setters need a HashMap instance. The values are
     * untyped, so an "extraWorkId" read back from JSON may be an Integer or a Long, depending on
     * whether the number fits in 32 bits.
     */
    private HashMap<String, Object> cargo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOperatorId() { return operatorId; }
    public void setOperatorId(Long operatorId) { this.operatorId = operatorId; }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public HashMap<String, Object> getCargo() { return cargo; }
    public void setCargo(HashMap<String, Object> cargo) { this.cargo = cargo; }
}
