/*
 * Shows the order's current status, looked up in the workflow graph by status id, with a button
 * row and a collapsible history of status logs. Its state is the workflow, the current status id
 * and the sorted logs, and each setter redraws the parts that depend on it. setWorkflow redraws
 * both the status line and the history, because all names come from the graph. The Weiter button's
 * click and loading state are driven from outside, while the forms button is public and shown only
 * when the current status has form infos.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.OrderStatusLog;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.state.graph.WorkflowGraph;
import de.belsara.common_libs.state.graph.WorkflowNode;
import de.belsara.common_libs.util.Formatters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The order's workflow status: the current status name, a "Weiter" button, a forms button and the
 * status history. A click on the status line opens or closes the history (opening it also calls
 * the history click listener). A long click on a history entry asks whether to reset the order to
 * that status and then calls the reset listener with that entry.
 */
public class StatusView extends LinearLayout {
    /** Called with the status log to go back to. */
    public interface OnResetListener {
        void onReset(OrderStatusLog statusLog);
    }

    /**
     * Public so the caller can attach its own click listener; its visibility is controlled by
     * updateStatus.
     */
    public final MaterialButton addFormsBtn;
    private final MaterialButton nextBtn;
    private final ProgressBar nextProgress;
    private final TextView statusNameView;
    private final TextView historyToggle;
    private final LinearLayout historyView;
    private final LinearLayout historyList;
    private final ProgressBar historyProgress;
    /**
     * Null until setWorkflow; until then every status is shown by its raw id.
     */
    private WorkflowGraph workflow;
    private String currentStatusId;
    /**
     * A sorted copy owned by this view, never null.
     */
    private List<OrderStatusLog> statusLogs = new ArrayList<>();
    private OnResetListener onResetListener;
    private View.OnClickListener onHistoryClickListener;

    public StatusView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = FieldView.dp(context, 12);
        setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        // The whole header line, not just the toggle text, opens and closes the history.
        header.setClickable(true);
        statusNameView = FieldView.text(context, 20, true);
        historyToggle = FieldView.text(context, 14, false);
        historyToggle.setText(R.string.dv_show_history);
        header.addView(statusNameView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        header.addView(historyToggle);
        header.setOnClickListener(v -> toggleHistory());
        addView(header);

        LinearLayout buttons = new LinearLayout(context);
        buttons.setGravity(Gravity.CENTER_VERTICAL);
        addFormsBtn = new MaterialButton(context, null, R.attr.materialButtonOutlinedStyle);
        addFormsBtn.setText(R.string.dv_forms);
        addFormsBtn.setVisibility(GONE);
        nextProgress = new ProgressBar(context);
        nextProgress.setVisibility(GONE);
        nextBtn = new MaterialButton(context);
        nextBtn.setText(R.string.dv_next);
        buttons.addView(addFormsBtn);
        // An empty spacer with weight 1 pushes the progress bar and the Weiter button to the end
        // of the row.
        buttons.addView(new View(context), new LayoutParams(0, 1, 1));
        buttons.addView(nextProgress, new LayoutParams(FieldView.dp(context, 32), FieldView.dp(context, 32)));
        buttons.addView(nextBtn);
        addView(buttons);

        historyView = new LinearLayout(context);
        historyView.setOrientation(VERTICAL);
        historyView.setVisibility(GONE);
        historyProgress = new ProgressBar(context);
        historyProgress.setVisibility(GONE);
        historyList = new LinearLayout(context);
        historyList.setOrientation(VERTICAL);
        TextView hint = FieldView.text(context, 12, false);
        hint.setText(R.string.dv_reset_hint);
        hint.setAlpha(0.7f);
        historyView.addView(historyProgress);
        historyView.addView(historyList);
        historyView.addView(hint);
        addView(historyView);
        // With no workflow and no status id yet, the name shows "-" and the forms button stays
        // hidden.
        updateStatus();
    }

    public void setOnNextClickListener(View.OnClickListener listener) {
        nextBtn.setOnClickListener(listener);
    }

    public void setOnResetListener(OnResetListener listener) {
        this.onResetListener = listener;
    }

    public void setOnHistoryClickListener(View.OnClickListener listener) {
        this.onHistoryClickListener = listener;
    }

    public void showNextLoading(boolean loading) {
        nextProgress.setVisibility(loading ? VISIBLE : GONE);
        // The button is disabled while loading, so it cannot be pressed again until
        // showNextLoading(false).
        nextBtn.setEnabled(!loading);
    }

    public void showHistoryLoading(boolean loading) {
        historyProgress.setVisibility(loading ? VISIBLE : GONE);
    }

    public void setWorkflow(WorkflowGraph workflow) {
        this.workflow = workflow;
        updateStatus();
        updateHistory();
    }

    public void setStatusLogs(List<OrderStatusLog> statusLogs) {
        // Copied so that sorting does not reorder the caller's list.
        this.statusLogs = statusLogs == null ? new ArrayList<>() : new ArrayList<>(statusLogs);
        // newest first; logs without a timestamp go last
        Collections.sort(this.statusLogs, (a, b) -> {
            if (a.getTimestamp() == null || b.getTimestamp() == null) {
                // If only a has no timestamp, it returns 1 and a goes after b; if only b has none,
                // it returns -1; if both have none, they count as equal.
                return a.getTimestamp() == null ? (b.getTimestamp() == null ? 0 : 1) : -1;
            }
            // The arguments are swapped in the comparison, which puts later timestamps first.
            return b.getTimestamp().compareTo(a.getTimestamp());
        });
        updateHistory();
    }

    public void setCurrentStatus(String statusId) {
        this.currentStatusId = statusId;
        updateStatus();
    }

    /** The workflow status of the current status id, null while unknown. */
    public WorkflowStatus getCurrentWorkflowStatus() {
        // Null when no workflow is set, no status id is set, or the graph has no node for the id.
        return getWorkflowStatus(currentStatusId);
    }

    private WorkflowStatus getWorkflowStatus(String statusId) {
        if (workflow == null || statusId == null) {
            return null;
        }
        WorkflowNode node = workflow.getNodeById(statusId);
        return node == null ? null : node.getStatus();
    }

    private String statusName(String statusId) {
        WorkflowStatus ws = getWorkflowStatus(statusId);
        // A missing or blank status name falls back to the id itself, and a null id shows "-".
        if (ws != null && !OrderHeaderView.isEmpty(ws.getName())) {
            return ws.getName();
        }
        return statusId == null ? "-" : statusId;
    }

    private void updateStatus() {
        statusNameView.setText(statusName(currentStatusId));
        WorkflowStatus ws = getCurrentWorkflowStatus();
        // The forms button needs a known status whose form info list is non-null and not empty.
        boolean hasForms = ws != null && ws.getFormInfo() != null && !ws.getFormInfo().isEmpty();
        addFormsBtn.setVisibility(hasForms ? VISIBLE : GONE);
    }

    private void toggleHistory() {
        // Anything other than VISIBLE counts as closed, so each click flips between open and
        // closed.
        boolean show = historyView.getVisibility() != VISIBLE;
        historyView.setVisibility(show ? VISIBLE : GONE);
        historyToggle.setText(show ? R.string.dv_hide_history : R.string.dv_show_history);
        // The history listener is called only when opening, not when closing.
        if (show && onHistoryClickListener != null) {
            onHistoryClickListener.onClick(this);
        }
    }

    private void updateHistory() {
        // Clears only the rows; the progress bar and the reset hint stay in place.
        historyList.removeAllViews();
        int pad = FieldView.dp(getContext(), 6);
        for (OrderStatusLog log : statusLogs) {
            TextView row = FieldView.text(getContext(), 14, false);
            row.setPadding(0, pad, 0, pad);
            // The name is computed once per row and reused in the reset dialog's message.
            String name = statusName(log.getStatusId());
            row.setText(Formatters.format(log.getTimestamp()) + "  " + name);
            row.setOnLongClickListener(v -> {
                confirmReset(log, name);
                // Returning true consumes the long click, so no normal click follows it.
                return true;
            });
            historyList.addView(row);
        }
        // An empty log list gets a placeholder row instead of leaving the history blank.
        if (statusLogs.isEmpty()) {
            TextView empty = FieldView.text(getContext(), 14, false);
            empty.setText(R.string.dv_no_history);
            historyList.addView(empty);
        }
    }

    private void confirmReset(OrderStatusLog log, String name) {
        // The reset listener is read when the user confirms, not when the dialog opens; the
        // negative button only closes the dialog.
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(R.string.dv_reset_title)
                .setMessage(getContext().getString(R.string.dv_reset_message, name))
                .setPositiveButton(R.string.dv_reset, (d, w) -> {
                    if (onResetListener != null) {
                        onResetListener.onReset(log);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }
}
