/*
 * Builds a dialog whose input fields come from the workflow's definition of one status.
 * onCreateDialog returns at once with an empty scrolling container, while a disk task loads the
 * workflow, collects the matching status's EXTRA extras as inputs and the other types as names for
 * a hint, and then adds the views on the main thread. Pressing OK copies the trimmed non-empty
 * inputs into the extras map before calling the OK listener, so that listener can read
 * getExtras(). Button texts and listeners are read when the dialog is built, so the setters must
 * run before it is shown.
 */
package de.belsara.common_libs.dialogs;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import de.belsara.common_libs.CargoApplication;
import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.Workflow;
import de.belsara.common_libs.models.WorkflowExtra;
import de.belsara.common_libs.models.WorkflowStatus;
import de.belsara.common_libs.util.UI;

/**
 * Asks for the EXTRA extras of a workflow status, one text input each. {@link #getExtras()} holds
 * the non-empty inputs keyed by the extra's field once OK was pressed.
 */
public class OrderStatusExtrasDialog extends DialogFragment {
    private static final String ARG_ORDER = "order_id";
    private static final String ARG_WORKFLOW = "workflow_id";
    private static final String ARG_STATUS = "status_id";

    private int okText = android.R.string.ok;
    private int cancelText = android.R.string.cancel;
    private DialogInterface.OnClickListener okListener;
    private DialogInterface.OnClickListener cancelListener;
    /**
     * Field name to its input, in the order the inputs were added; filled on the main thread after
     * the load, so it is empty until then. A second extra with the same field replaces the first
     * entry here, though both views stay on screen.
     */
    private final Map<String, TextInputEditText> inputs = new LinkedHashMap<>();
    /**
     * Rebuilt on each OK press; getExtras returns this same map, not a copy.
     */
    private final HashMap<String, Object> extras = new HashMap<>();

    public static OrderStatusExtrasDialog createInstance(Long orderId, Long workflowId, String statusId) {
        OrderStatusExtrasDialog f = new OrderStatusExtrasDialog();
        Bundle args = new Bundle();
        // Null ids are left out of the bundle; the containsKey check in onCreateDialog turns a
        // missing workflow id back into null.
        if (orderId != null) {
            args.putLong(ARG_ORDER, orderId);
        }
        if (workflowId != null) {
            args.putLong(ARG_WORKFLOW, workflowId);
        }
        args.putString(ARG_STATUS, statusId);
        f.setArguments(args);
        return f;
    }

    public void setCancelButton(int stringRes, DialogInterface.OnClickListener listener) {
        cancelText = stringRes;
        cancelListener = listener;
    }

    public void setOkButton(int stringRes, DialogInterface.OnClickListener listener) {
        okText = stringRes;
        okListener = listener;
    }

    public HashMap<String, Object> getExtras() {
        return extras;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        LinearLayout container = new LinearLayout(requireContext());
        container.setOrientation(LinearLayout.VERTICAL);
        int padding = UI.dpToPx(20);
        // 20 dp at the sides, half of that on top, none at the bottom.
        container.setPadding(padding, padding / 2, padding, 0);
        ScrollView scrollView = new ScrollView(requireContext());
        scrollView.addView(container);

        Bundle args = requireArguments();
        Long workflowId = args.containsKey(ARG_WORKFLOW) ? args.getLong(ARG_WORKFLOW) : null;
        String statusId = args.getString(ARG_STATUS);
        CargoApplication app = (CargoApplication) requireContext().getApplicationContext();
        app.getAppExecutors().diskIO().execute(() -> {
            List<WorkflowExtra> wanted = new ArrayList<>();
            List<String> internal = new ArrayList<>();
            // With no workflow id or no stored workflow, both lists stay empty and the dialog
            // shows no inputs.
            Workflow workflow = workflowId == null ? null : app.getDatabase().workflowModel().find(workflowId);
            if (workflow != null && workflow.getStatuses() != null) {
                for (WorkflowStatus status : workflow.getStatuses()) {
                    // Every status whose id matches contributes; a null statusId matches none.
                    if (statusId != null && statusId.equals(status.getStatusId()) && status.getExtras() != null) {
                        for (WorkflowExtra extra : status.getExtras().values()) {
                            // Example: extras EXTRA weight and INTERNAL reference give one input
                            // for weight and no hint, since the hint only appears when there is no
                            // EXTRA input.
                            if ("EXTRA".equals(extra.getType())) {
                                wanted.add(extra);
                            } else {
                                internal.add(extra.getLabel() != null ? extra.getLabel() : extra.getField());
                            }
                        }
                    }
                }
            }
            // Views may only be changed on the main thread, hence the hand-off.
            app.getAppExecutors().mainThread().execute(() -> {
                if (wanted.isEmpty() && !internal.isEmpty()) {
                    // INTERNAL extras are read from the order data: they must be entered there
                    TextView hint = new TextView(container.getContext());
                    hint.setText(container.getContext().getString(R.string.hint_internal_extras, TextUtils.join(", ", internal)));
                    container.addView(hint);
                }
                for (WorkflowExtra extra : wanted) {
                    TextInputLayout layout = new TextInputLayout(container.getContext());
                    // The label is used when present, otherwise the field name.
                    layout.setHint(extra.getLabel() != null ? extra.getLabel() : extra.getField());
                    TextInputEditText editText = new TextInputEditText(layout.getContext());
                    layout.addView(editText);
                    container.addView(layout);
                    inputs.put(extra.getField(), editText);
                }
            });
        });
        return new MaterialAlertDialogBuilder(requireContext())
                .setTitle(R.string.title_status_extras)
                .setView(scrollView)
                .setPositiveButton(okText, (dialog, which) -> {
                    extras.clear();
                    for (Map.Entry<String, TextInputEditText> e : inputs.entrySet()) {
                        CharSequence text = e.getValue().getText();
                        if (text != null && text.toString().trim().length() > 0) {
                            extras.put(e.getKey(), text.toString().trim());
                        }
                    }
                    if (okListener != null) {
                        okListener.onClick(dialog, which);
                    }
                })
                .setNegativeButton(cancelText, cancelListener)
                .create();
    }
}
