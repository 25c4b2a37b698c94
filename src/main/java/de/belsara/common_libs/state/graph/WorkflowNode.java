package de.belsara.common_libs.state.graph;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.models.WorkflowStatus;

/** A status of a workflow and the statuses that may follow it. */
public class WorkflowNode {
    private final WorkflowStatus status;
    private final List<WorkflowNode> nextNodes = new ArrayList<>();

    WorkflowNode(WorkflowStatus status) {
        this.status = status;
    }

    public WorkflowStatus getStatus() {
        return status;
    }

    public List<WorkflowNode> getNextNodes() {
        return nextNodes;
    }
}
