/*
 * Room entity and JSON model of one workflow for one assignment type. WorkflowManager loads it by
 * assignmentType, and WorkflowGraph turns its list of statuses into linked nodes.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Workflow {
    /**
     * Room assigns the id on insert when it is null.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    /**
     * The lookup key WorkflowManager uses for this workflow and for its cached graph.
     */
    private String assignmentType;
    private String name;
    private List<WorkflowStatus> statuses;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getAssignmentType() { return assignmentType; }
    public void setAssignmentType(String assignmentType) { this.assignmentType = assignmentType; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public List<WorkflowStatus> getStatuses() { return statuses; }
    public void setStatuses(List<WorkflowStatus> statuses) { this.statuses = statuses; }
}
