/*
 * Room row describing an operator: the nested User, the company, the order and tour currently set,
 * the status and tracking mode as strings, and a dispatcher flag.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class OperatorUser {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private User user;
    private Long companyId;
    /**
     * Both current ids are nullable, and null means no order or tour is set.
     */
    private Long currentOrderId;
    private Long currentTourId;
    private String statusId;
    private String trackingMode;
    /**
     * Primitive, so it defaults to false when the JSON omits it.
     */
    private boolean dispatcher;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public User getUser() { return user; }
    public void setUser(User user) { this.user = user; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Long getCurrentOrderId() { return currentOrderId; }
    public void setCurrentOrderId(Long currentOrderId) { this.currentOrderId = currentOrderId; }
    public Long getCurrentTourId() { return currentTourId; }
    public void setCurrentTourId(Long currentTourId) { this.currentTourId = currentTourId; }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public String getTrackingMode() { return trackingMode; }
    public void setTrackingMode(String trackingMode) { this.trackingMode = trackingMode; }
    public boolean isDispatcher() { return dispatcher; }
    public void setDispatcher(boolean dispatcher) { this.dispatcher = dispatcher; }
}
