package de.belsara.common_libs.state;

import android.content.Context;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.models.Workflow;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.state.graph.WorkflowGraph;
import de.belsara.common_libs.state.graph.WorkflowNode;

/**
 * Gives the workflow graph of an assignment type. Graphs are read from the database once and
 * cached until {@link #clearCache()} (called when the workflows are loaded again).
 */
public class WorkflowManager {
    private static WorkflowManager instance;

    private final Map<String, WorkflowGraph> graphs = new ConcurrentHashMap<>();

    public static synchronized WorkflowManager getInstance() {
        if (instance == null) {
            instance = new WorkflowManager();
        }
        return instance;
    }

    /** Blocking (database). Null when there is no workflow for the type. */
    public WorkflowGraph getWorkflow(Context context, String assignmentType) {
        if (assignmentType == null) {
            return null;
        }
        WorkflowGraph graph = graphs.get(assignmentType);
        if (graph == null) {
            CargoApplication app = (CargoApplication) context.getApplicationContext();
            Workflow workflow = app.getDatabase().workflowModel().findByAssignmentType(assignmentType);
            if (workflow == null) {
                return null;
            }
            graph = new WorkflowGraph(workflow);
            graphs.put(assignmentType, graph);
        }
        return graph;
    }

    public WorkflowStatus getWorkflowStatus(WorkflowGraph graph, String statusId) {
        WorkflowNode node = graph == null ? null : graph.getNodeById(statusId);
        return node == null ? null : node.getStatus();
    }

    /** Blocking (database). */
    public WorkflowStatus getWorkflowStatus(Context context, String assignmentType, String statusId) {
        return getWorkflowStatus(getWorkflow(context, assignmentType), statusId);
    }

    public void clearCache() {
        graphs.clear();
    }
}
