/*
 * JSON-mapped status of a workflow: its id, name, allowed successor ids, form entries and named
 * extras. WorkflowGraph keys each node by statusId and links it to the nodes named in nextStatus,
 * so these two fields define the graph's shape.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;
import java.util.Map;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowStatus {
    /**
     * Key of the node in WorkflowGraph; if two statuses share an id, the later one replaces the
     * earlier node.
     */
    private String statusId;
    private Long workflowId;
    private String name;
    /**
     * Ids that match no status in the same workflow are logged and skipped when the graph is
     * built; null or empty makes this an end status.
     */
    private List<String> nextStatus;
    private String nextTargetType;
    private String trackMode;
    private List<FormInfoEntry> formInfo;
    /**
     * Maps a key to a WorkflowExtra, whose type says how its field is read.
     */
    private Map<String, WorkflowExtra> extras;

    public String getStatusId() { return statusId; }
    public void setStatusId(String statusId) { this.statusId = statusId; }
    public Long getWorkflowId() { return workflowId; }
    public void setWorkflowId(Long workflowId) { this.workflowId = workflowId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<String> getNextStatus() { return nextStatus; }
    public void setNextStatus(List<String> nextStatus) { this.nextStatus = nextStatus; }
    public String getNextTargetType() { return nextTargetType; }
    public void setNextTargetType(String nextTargetType) { this.nextTargetType = nextTargetType; }
    public String getTrackMode() { return trackMode; }
    public void setTrackMode(String trackMode) { this.trackMode = trackMode; }
    public List<FormInfoEntry> getFormInfo() { return formInfo; }
    public void setFormInfo(List<FormInfoEntry> formInfo) { this.formInfo = formInfo; }
    public Map<String, WorkflowExtra> getExtras() { return extras; }
    public void setExtras(Map<String, WorkflowExtra> extras) { this.extras = extras; }
}
