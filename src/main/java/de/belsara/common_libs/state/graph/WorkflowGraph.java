package de.belsara.common_libs.state.graph;

import android.util.Log;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.belsara.common_libs.models.Workflow;
import de.belsara.common_libs.models.WorkflowStatus;

/**
 * A workflow as a graph: one node per status, linked to the statuses its {@code nextStatus} ids
 * name. Unknown successor ids are skipped.
 */
public class WorkflowGraph {
    private static final String TAG = "WorkflowGraph";

    private final Map<String, WorkflowNode> nodes = new LinkedHashMap<>();

    public WorkflowGraph(Workflow workflow) {
        if (workflow.getStatuses() == null) {
            return;
        }
        for (WorkflowStatus status : workflow.getStatuses()) {
            nodes.put(status.getStatusId(), new WorkflowNode(status));
        }
        for (WorkflowNode node : nodes.values()) {
            List<String> nextIds = node.getStatus().getNextStatus();
            if (nextIds == null) {
                continue;
            }
            for (String nextId : nextIds) {
                WorkflowNode next = nodes.get(nextId);
                if (next == null) {
                    Log.w(TAG, "Unknown next status " + nextId + " in workflow " + workflow.getName());
                } else {
                    node.getNextNodes().add(next);
                }
            }
        }
    }

    /** The node of a status id, or null. */
    public WorkflowNode getNodeById(String statusId) {
        return nodes.get(statusId);
    }

    /** The statuses that may follow statusId; empty for an end status or an unknown id. */
    public List<WorkflowStatus> getNextStatusForStatus(String statusId) {
        List<WorkflowStatus> result = new ArrayList<>();
        WorkflowNode node = nodes.get(statusId);
        if (node != null) {
            for (WorkflowNode next : node.getNextNodes()) {
                result.add(next.getStatus());
            }
        }
        return result;
    }
}
