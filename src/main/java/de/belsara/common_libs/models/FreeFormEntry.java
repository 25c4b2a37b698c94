/*
 * Room row holding one filled-in form. It records which template the form came from (formId,
 * formName), its state as a string, the order, tour, tour step and assignment it belongs to, and
 * the entered values keyed by field name. The table key id and the separate string localId live
 * side by side.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Map;

/** A filled-in form. Local entries have ids <= 0; formState is EDIT until uploaded (PERSISTED). */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class FreeFormEntry {
    /**
     * Only a null id makes Room generate the key. A non-null value, including the zero or negative
     * ids of local entries, is inserted as given, so whoever picks such ids must keep them unique.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long formId;
    private String formName;
    private String formState;
    private String localId;
    private Long orderId;
    private Long tourId;
    private Long tourStepId;
    private Long assignmentId;
    /**
     * The values are untyped Objects, so their runtime types depend on the JSON: a number,
     * boolean, string or nested map or list may appear. Readers must check the type before
     * casting.
     */
    private Map<String, Object> content;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getFormId() { return formId; }
    public void setFormId(Long formId) { this.formId = formId; }
    public String getFormName() { return formName; }
    public void setFormName(String formName) { this.formName = formName; }
    public String getFormState() { return formState; }
    public void setFormState(String formState) { this.formState = formState; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getTourId() { return tourId; }
    public void setTourId(Long tourId) { this.tourId = tourId; }
    public Long getTourStepId() { return tourStepId; }
    public void setTourStepId(Long tourStepId) { this.tourStepId = tourStepId; }
    public Long getAssignmentId() { return assignmentId; }
    public void setAssignmentId(Long assignmentId) { this.assignmentId = assignmentId; }
    public Map<String, Object> getContent() { return content; }
    public void setContent(Map<String, Object> content) { this.content = content; }
}
