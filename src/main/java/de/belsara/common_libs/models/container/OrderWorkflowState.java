package de.belsara.common_libs.models.container;

import java.util.List;

import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.state.graph.WorkflowGraph;

/** The workflow of the current order, its status logs and its current status (nullable). */
public class OrderWorkflowState {
    public WorkflowGraph workflow;
    public List<OrderStatusLog> statusLogList;
    public WorkflowStatus currentStatus;
}
