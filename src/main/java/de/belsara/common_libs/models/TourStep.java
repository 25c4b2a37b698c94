/*
 * JSON-mapped step of a tour: an action with its description, what confirming it takes, the
 * assignments it covers, its target and form entries. Tour looks up its current and next step by
 * comparing this id, so ids must be unique within one tour.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TourStep {
    private Long id;
    private String action;
    private String description;
    /**
     * Null means the step needs no confirmation; otherwise ConfirmData gives the kind and an
     * optional text.
     */
    private TourStep_.ConfirmData mustConfirm;
    private List<Long> assignmentIds;
    /**
     * Refers to a Target by id; the target object is not embedded.
     */
    private Long targetId;
    private List<FormInfoEntry> formInfo;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAction() { return action; }
    public void setAction(String action) { this.action = action; }
    public String getDescription() { return description; }
    public void setDescription(String description) { this.description = description; }
    public TourStep_.ConfirmData getMustConfirm() { return mustConfirm; }
    public void setMustConfirm(TourStep_.ConfirmData mustConfirm) { this.mustConfirm = mustConfirm; }
    public List<Long> getAssignmentIds() { return assignmentIds; }
    public void setAssignmentIds(List<Long> assignmentIds) { this.assignmentIds = assignmentIds; }
    public Long getTargetId() { return targetId; }
    public void setTargetId(Long targetId) { this.targetId = targetId; }
    public List<FormInfoEntry> getFormInfo() { return formInfo; }
    public void setFormInfo(List<FormInfoEntry> formInfo) { this.formInfo = formInfo; }
}
