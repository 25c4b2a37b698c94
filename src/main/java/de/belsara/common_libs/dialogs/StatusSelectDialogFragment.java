/*
 * Shows the statuses a workflow allows after the current one and reports the id of the one tapped.
 * A disk task gets the workflow graph for the assignment type from WorkflowManager and its next
 * statuses, then on the main thread fills the statuses field and the adapter in the same order, so
 * the tapped position indexes statuses. The result listener is a plain field, so it must be set
 * before the user taps.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;
import android.widget.ArrayAdapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.state.WorkflowManager;
import de.belsara.common_libs.state.graph.WorkflowGraph;

/** Lets the user choose one of the next workflow statuses of the current status. */
public class StatusSelectDialogFragment extends DialogFragment {
    private static final String TAG = "StatusSelectDialog";
    private static final String ARG_TYPE = "assignment_type";
    private static final String ARG_STATUS = "status_id";
    private static final String ARG_ORDER = "order_id";

    public interface ResultListener {
        void onResult(String statusId);
    }

    private ResultListener resultListener;
    /**
     * Parallel to the adapter rows; empty until the load finishes.
     */
    private final List<WorkflowStatus> statuses = new ArrayList<>();

    public static StatusSelectDialogFragment createInstance(String assignmentType, String currentStatusId, Long orderId) {
        StatusSelectDialogFragment f = new StatusSelectDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_TYPE, assignmentType);
        args.putString(ARG_STATUS, currentStatusId);
        if (orderId != null) {
            args.putLong(ARG_ORDER, orderId);
        }
        f.setArguments(args);
        return f;
    }

    public void setResultListener(ResultListener resultListener) {
        this.resultListener = resultListener;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        ArrayAdapter<String> adapter = new ArrayAdapter<>(requireContext(), android.R.layout.simple_list_item_1);
        Bundle args = requireArguments();
        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            List<WorkflowStatus> next = new ArrayList<>();
            // With no graph for the type, the error is logged and the list stays empty, so only
            // the cancel button remains.
            WorkflowGraph graph = WorkflowManager.getInstance().getWorkflow(app, args.getString(ARG_TYPE));
            if (graph != null) {
                List<WorkflowStatus> found = graph.getNextStatusForStatus(args.getString(ARG_STATUS));
                // A null result from the graph is treated as no next statuses.
                if (found != null) {
                    next.addAll(found);
                }
            } else {
                Log.e(TAG, "no workflow for " + args.getString(ARG_TYPE));
            }
            app.getAppExecutors().mainThread().execute(() -> {
                statuses.clear();
                statuses.addAll(next);
                adapter.clear();
                for (WorkflowStatus s : next) {
                    // Rows show the status name, or its id when the name is null.
                    adapter.add(s.getName() != null ? s.getName() : s.getStatusId());
                }
            });
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_select_status)
                .setAdapter(adapter, (dialog, which) -> {
                    // The index check keeps a position outside statuses from being read; with no
                    // listener the tap only closes the dialog.
                    if (resultListener != null && which < statuses.size()) {
                        resultListener.onResult(statuses.get(which).getStatusId());
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }
}
