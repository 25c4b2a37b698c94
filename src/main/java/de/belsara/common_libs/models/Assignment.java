/*
 * Room entity for one assignment of an order, carrying scalar ids and types plus nested lists and
 * maps of vehicles, targets, remarks and results. Its list getters create and store an empty list
 * when the field is null, so callers can read and add without null checks. The map getters do not,
 * and return null until a map is set. The helper methods look up remarks and targets safely even
 * when these fields are null.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import de.belsara.common_libs.models.container.ResultContainer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** An order's assignment (vehicle, targets, remarks, result). Nested data is stored as JSON. */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Assignment {
    /**
     * Room fills the id on insert when it is null.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long orderId;
    private String type;
    private String orderType;
    private Long contractorId;
    /**
     * A single vehicle kept alongside the vehicles list; this class does not keep the two in step.
     */
    private Vehicle vehicle;
    private List<Vehicle> vehicles;
    private List<Target> targets;
    private TimeConstraints timeConstraints;
    private Map<String, Object> metadata;
    private Map<String, Remark> remarks;
    private Map<String, Boolean> logicalRemarks;
    private List<ContactReference> contactReferences;
    private ResultContainer resultContainer;
    private String resultStatus;
    private String interruptedType;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getOrderType() { return orderType; }
    public void setOrderType(String orderType) { this.orderType = orderType; }
    public Long getContractorId() { return contractorId; }
    public void setContractorId(Long contractorId) { this.contractorId = contractorId; }
    public Vehicle getVehicle() { return vehicle; }
    public void setVehicle(Vehicle vehicle) { this.vehicle = vehicle; }
    /**
     * Created lazily and stored, so items added to the returned list stay in the entity.
     */
    public List<Vehicle> getVehicles() {
        if (vehicles == null) vehicles = new ArrayList<>();
        return vehicles;
    }
    public void setVehicles(List<Vehicle> vehicles) { this.vehicles = vehicles; }
    public List<Target> getTargets() {
        if (targets == null) targets = new ArrayList<>();
        return targets;
    }
    public void setTargets(List<Target> targets) { this.targets = targets; }
    public TimeConstraints getTimeConstraints() { return timeConstraints; }
    public void setTimeConstraints(TimeConstraints timeConstraints) { this.timeConstraints = timeConstraints; }
    /**
     * Unlike the lists, maps stay null until set; the key helpers below read them without a null
     * check by the caller.
     */
    public Map<String, Object> getMetadata() { return metadata; }
    public void setMetadata(Map<String, Object> metadata) { this.metadata = metadata; }
    public Map<String, Remark> getRemarks() { return remarks; }
    public void setRemarks(Map<String, Remark> remarks) { this.remarks = remarks; }
    public Map<String, Boolean> getLogicalRemarks() { return logicalRemarks; }
    public void setLogicalRemarks(Map<String, Boolean> logicalRemarks) { this.logicalRemarks = logicalRemarks; }
    public List<ContactReference> getContactReferences() {
        if (contactReferences == null) contactReferences = new ArrayList<>();
        return contactReferences;
    }
    public void setContactReferences(List<ContactReference> contactReferences) { this.contactReferences = contactReferences; }
    public ResultContainer getResultContainer() { return resultContainer; }
    public void setResultContainer(ResultContainer resultContainer) { this.resultContainer = resultContainer; }
    public String getResultStatus() { return resultStatus; }
    public void setResultStatus(String resultStatus) { this.resultStatus = resultStatus; }
    public String getInterruptedType() { return interruptedType; }
    public void setInterruptedType(String interruptedType) { this.interruptedType = interruptedType; }

    /**
     * Null when no remarks map is set or the key is absent.
     */
    public Remark getRemark(String key) {
        return remarks == null ? null : remarks.get(key);
    }

    public Boolean getLogicalRemark(String key) {
        return logicalRemarks == null ? null : logicalRemarks.get(key);
    }

    /**
     * Creates the map on first write, so setting a flag works even when no map exists yet.
     */
    public void setLogicalRemark(String key, Boolean value) {
        if (logicalRemarks == null) logicalRemarks = new HashMap<>();
        logicalRemarks.put(key, value);
    }

    /** The first target of the given {@code TargetType} name, or null. */
    public Target getTarget(String type) {
        // Goes through getTargets, which may create an empty list; a null type never matches, so
        // the method returns null.
        for (Target target : getTargets()) {
            if (type != null && type.equals(target.getType())) return target;
        }
        return null;
    }

    /** The target with the given id, or null. */
    public Target getTarget(Long id) {
        // Compared with equals, so boxed ids match by value. A bare null argument to getTarget
        // does not compile because both overloads apply; cast it to String or Long.
        for (Target target : getTargets()) {
            if (id != null && id.equals(target.getId())) return target;
        }
        return null;
    }
}
