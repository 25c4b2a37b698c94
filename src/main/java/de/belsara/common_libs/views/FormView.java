/*
 * Lists form entries as rows inflated from a layout, each showing the form name, a state label and
 * a delete button, or inflates an empty-state layout when there are none. Entries are copied into
 * the view's own final list, so getFormEntryList returns that list rather than the caller's. It
 * reuses FormListView's FormEditRequest listener but calls only onRequestEdit and onRequestDelete.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.FreeFormEntry;

/** The tour's form entries; a tap edits an entry, the delete button asks to delete it. */
public class FormView extends LinearLayout {
    /**
     * Final and owned by this view; setFormEntryList replaces its contents instead of the
     * reference.
     */
    private final List<FreeFormEntry> formEntryList = new ArrayList<>();
    private FormListView.FormEditRequest editRequestListener;

    public FormView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // The list is still empty here, so the empty-state layout is shown first.
        render();
    }

    public void setEditRequestListener(FormListView.FormEditRequest listener) {
        this.editRequestListener = listener;
    }

    /** Never null. */
    public List<FreeFormEntry> getFormEntryList() {
        return formEntryList;
    }

    public void setFormEntryList(List<FreeFormEntry> entries) {
        formEntryList.clear();
        if (entries != null) {
            // Copies the elements, so later changes to the caller's list do not show up here.
            formEntryList.addAll(entries);
        }
        render();
    }

    private void render() {
        removeAllViews();
        LayoutInflater inflater = LayoutInflater.from(getContext());
        if (formEntryList.isEmpty()) {
            // attachToRoot true adds the empty-state layout straight into this view.
            inflater.inflate(R.layout.view_form_empty, this, true);
            return;
        }
        for (FreeFormEntry entry : formEntryList) {
            // attachToRoot false takes layout params from this parent but leaves adding the row to
            // addView below.
            View row = inflater.inflate(R.layout.list_item_form_entry, this, false);
            ((TextView) row.findViewById(R.id.tv_form_name)).setText(entry.getFormName());
            ((TextView) row.findViewById(R.id.tv_form_state)).setText(stateLabel(entry.getFormState()));
            // A tap on the row edits that entry, passing its form name and id.
            row.setOnClickListener(v -> {
                if (editRequestListener != null) {
                    editRequestListener.onRequestEdit(entry.getFormName(), entry.getId());
                }
            });
            row.findViewById(R.id.btn_form_delete).setOnClickListener(v -> {
                if (editRequestListener != null) {
                    editRequestListener.onRequestDelete(entry.getId(), entry.getFormId());
                }
            });
            addView(row);
        }
    }

    private String stateLabel(String state) {
        // Only "EDIT" and "PERSISTED" get translated labels; any other state is shown as is and
        // null becomes "", unlike FormListView, which shows "-".
        if ("EDIT".equals(state)) {
            return getContext().getString(R.string.tour_form_state_edit);
        }
        if ("PERSISTED".equals(state)) {
            return getContext().getString(R.string.tour_form_state_persisted);
        }
        return state != null ? state : "";
    }
}
