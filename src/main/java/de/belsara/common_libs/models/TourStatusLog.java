/*
 * Room entity and JSON model for one record of a driver finishing or reverting a tour step, tied
 * to a tour, a step id, a user and a company. It carries an optional confirmation and position.
 * Identity is the database id, not the contents, which is why equals and hashCode read only the
 * id.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A tour step done (or reverted: deleted) by the driver. Logs with equal ids are equal. */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class TourStatusLog {
    /**
     * Room fills this id on insert when it is null, so a freshly built log has no id until it is
     * stored.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long tourId;
    private Long stepId;
    private Date timestamp;
    private Boolean deleted;
    private TourStatusLogConfirmedData confirmed;
    private Long userId;
    private Long companyId;
    private GeoLocation position;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getTourId() { return tourId; }
    public void setTourId(Long tourId) { this.tourId = tourId; }
    public Long getStepId() { return stepId; }
    public void setStepId(Long stepId) { this.stepId = stepId; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    /**
     * Maps a stored null to false, so callers can test the flag without a null check.
     */
    public Boolean getDeleted() { return Boolean.TRUE.equals(deleted); }
    public void setDeleted(Boolean deleted) { this.deleted = deleted; }
    public TourStatusLogConfirmedData getConfirmed() { return confirmed; }
    public void setConfirmed(TourStatusLogConfirmedData confirmed) { this.confirmed = confirmed; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public GeoLocation getPosition() { return position; }
    public void setPosition(GeoLocation position) { this.position = position; }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // With a null id, a log equals only itself, so two unsaved logs with identical fields
        // still count as different.
        return o instanceof TourStatusLog && id != null && id.equals(((TourStatusLog) o).id);
    }

    @Override
    public int hashCode() {
        // Falls back to the identity hash for a null id, which matches equals treating unsaved
        // logs as equal only to themselves.
        return id == null ? System.identityHashCode(this) : id.hashCode();
    }
}
