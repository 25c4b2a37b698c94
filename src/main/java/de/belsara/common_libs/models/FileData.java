/*
 * Room row describing a file on the device by name and path. Nullable ids tie it to an order, a
 * tour or an assignment, and a flag records whether it has been synced.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A local file (photo, document) attached to an order or tour. */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class FileData {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String fileName;
    private String path;
    private Long orderId;
    private Long tourId;
    /**
     * None of the three link ids is required by this class, and any of them may be null.
     */
    private Long assignmentId;
    /**
     * A primitive boolean defaults to false, so a new or deserialized record counts as unsynced
     * until setSynced(true) is called.
     */
    private boolean synced;
    /**
     * Not filled automatically, so it stays null unless a caller sets it.
     */
    private Date created;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public String getPath() { return path; }
    public void setPath(String path) { this.path = path; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getTourId() { return tourId; }
    public void setTourId(Long tourId) { this.tourId = tourId; }
    public Long getAssignmentId() { return assignmentId; }
    public void setAssignmentId(Long assignmentId) { this.assignmentId = assignmentId; }
    public boolean isSynced() { return synced; }
    public void setSynced(boolean synced) { this.synced = synced; }
    public Date getCreated() { return created; }
    public void setCreated(Date created) { this.created = created; }
}
