package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;
import java.util.List;

import de.belsara.common_libs.db.Converters;

/**
 * A tour: ordered steps, the current step's id and the assignments it carries. In a free tour the
 * steps may be done in any order.
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Tour {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String name;
    private String statusId;
    private Long operatorId;
    private Long companyId;
    private Date date;
    private Boolean free;
    private Long currentStep;
    private List<TourStep> steps;
    private List<Long> assignmentIds;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public Long getOperatorId() { return operatorId; }
    public void setOperatorId(Long operatorId) { this.operatorId = operatorId; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Date getDate() { return date; }
    public void setDate(Date date) { this.date = date; }
    public Boolean getFree() { return Boolean.TRUE.equals(free); }
    public void setFree(Boolean free) { this.free = free; }
    /** The id of the current step, null before the first step. */
    public Long getCurrentStep() { return currentStep; }
    public void setCurrentStep(Long currentStep) { this.currentStep = currentStep; }
    public List<TourStep> getSteps() { return steps; }
    public void setSteps(List<TourStep> steps) { this.steps = steps; }
    public List<Long> getAssignmentIds() { return assignmentIds; }
    public void setAssignmentIds(List<Long> assignmentIds) { this.assignmentIds = assignmentIds; }

    /** The step with the given id, or null. */
    public TourStep getStep(Long stepId) {
        if (steps == null || stepId == null) return null;
        for (TourStep step : steps) {
            if (stepId.equals(step.getId())) return step;
        }
        return null;
    }

    @JsonIgnore
    public TourStep getCurrentTourStep() {
        return getStep(currentStep);
    }

    /** The step after the current one, the first step when there is no current step, else null. */
    @JsonIgnore
    public TourStep getNextStep() {
        if (steps == null || steps.isEmpty()) return null;
        if (currentStep == null) return steps.get(0);
        int index = steps.indexOf(getCurrentTourStep());
        return index >= 0 && index + 1 < steps.size() ? steps.get(index + 1) : null;
    }

    /** Value equality (all stored data), so unchanged reloads can be skipped. */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof Tour)) return false;
        return Converters.write(this).equals(Converters.write(o));
    }

    @Override
    public int hashCode() {
        return id == null ? 0 : id.hashCode();
    }
}
