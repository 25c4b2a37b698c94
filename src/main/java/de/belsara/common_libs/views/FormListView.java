/*
 * Rebuilds all its children whenever either list is set. Form infos decide which forms appear
 * first and whether each is required. Form entries add any further forms by name and supply one
 * row per entry under their form's heading. Heading clicks, row clicks and the e-mail and delete
 * buttons are passed to the FormEditRequest listener, and nothing happens while no listener is
 * set. The listener is read when a click fires, so it may be set before or after the lists.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.FormInfoEntry;
import de.belsara.common_libs.models.FreeFormEntry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The order's forms: a heading per form (from the form infos, then any other form that has
 * entries), with "(Pflicht)" for required forms, and a row per entry with its state and delete and
 * e-mail buttons. Tapping an entry requests its editing; tapping a form without entries requests a
 * new entry.
 */
public class FormListView extends LinearLayout {
    /** What the user asked to do with a form or entry. */
    public interface FormEditRequest {
        /** entryId null: create a new entry of that form. */
        void onRequestEdit(String formName, Long entryId);

        void onRequestDelete(Long entryId, Long formId);

        void onRequestEmail(Long entryId, Long formId);
    }

    /**
     * Null until set; update() skips it in that case, and the list is kept as passed rather than
     * copied.
     */
    private List<FormInfoEntry> formInfoEntryList;
    /**
     * Starts empty so the update() call in the constructor can loop over it without a null check.
     */
    private List<FreeFormEntry> formEntryList = new ArrayList<>();
    private FormEditRequest editRequestListener;

    public FormListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // With no data yet, this first pass shows only the no-forms text.
        update();
    }

    public void setFormInfoEntryList(List<FormInfoEntry> formInfoEntryList) {
        this.formInfoEntryList = formInfoEntryList;
        update();
    }

    public List<FormInfoEntry> getFormInfoEntryList() {
        return formInfoEntryList;
    }

    public void setFormEntryList(List<FreeFormEntry> formEntryList) {
        // Null becomes a new empty list, which keeps getFormEntryList non-null and the loops in
        // update() and addForm safe.
        this.formEntryList = formEntryList == null ? new ArrayList<>() : formEntryList;
        update();
    }

    /** Never null. */
    public List<FreeFormEntry> getFormEntryList() {
        return formEntryList;
    }

    public void setEditRequestListener(FormEditRequest listener) {
        this.editRequestListener = listener;
    }

    private void update() {
        // Every call rebuilds from scratch, so any change to the stored lists only shows after a
        // setter runs again.
        removeAllViews();
        // Insertion order is display order: form infos in list order, then entry-only forms in the
        // order of their first entry. If a form name appears twice in the infos, the later flag
        // wins but the first position is kept.
        Map<String, Boolean> forms = new LinkedHashMap<>();   // form name -> required
        if (formInfoEntryList != null) {
            for (FormInfoEntry info : formInfoEntryList) {
                if (info != null && info.getForm() != null) {
                    // Only an explicit TRUE makes a form optional; null or FALSE marks it as
                    // required.
                    forms.put(info.getForm(), !Boolean.TRUE.equals(info.getOptional()));
                }
            }
        }
        for (FreeFormEntry entry : formEntryList) {
            // Forms known only from entries count as not required, and containsKey stops them from
            // overriding a flag set by a form info. Entries with a null form name get no heading
            // and so are not shown.
            if (entry.getFormName() != null && !forms.containsKey(entry.getFormName())) {
                forms.put(entry.getFormName(), false);
            }
        }
        // Reached when no form info has a form name and no entry has one either.
        if (forms.isEmpty()) {
            TextView empty = FieldView.text(getContext(), 14, false);
            empty.setText(R.string.dv_no_forms);
            addView(empty);
            return;
        }
        for (Map.Entry<String, Boolean> form : forms.entrySet()) {
            addForm(form.getKey(), form.getValue());
        }
    }

    private void addForm(String formName, boolean required) {
        Context context = getContext();
        int pad = FieldView.dp(context, 6);
        // Collects this form's entries in the order they appear in the entry list.
        List<FreeFormEntry> entries = new ArrayList<>();
        for (FreeFormEntry entry : formEntryList) {
            if (formName.equals(entry.getFormName())) {
                entries.add(entry);
            }
        }
        TextView header = FieldView.text(context, 16, true);
        header.setPadding(0, pad, 0, pad);
        // For a required form named "Checkliste" the heading is "Checkliste" followed by a space
        // and the dv_required text.
        String title = required ? formName + " " + context.getString(R.string.dv_required) : formName;
        // Only a form without entries gets a clickable heading that asks for a new entry; a form
        // that already has entries offers only its rows.
        if (entries.isEmpty()) {
            header.setText(title + " – " + context.getString(R.string.dv_form_new));
            header.setOnClickListener(v -> {
                if (editRequestListener != null) {
                    editRequestListener.onRequestEdit(formName, null);
                }
            });
        } else {
            header.setText(title);
        }
        addView(header);
        for (FreeFormEntry entry : entries) {
            addView(createEntryRow(formName, entry));
        }
    }

    private LinearLayout createEntryRow(String formName, FreeFormEntry entry) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(FieldView.dp(context, 16), 0, 0, 0);
        TextView text = FieldView.text(context, 14, false);
        // Combines the dv_form_entry text, formatted with the entry id, with the state label from
        // stateLabel.
        text.setText(context.getString(R.string.dv_form_entry, entry.getId()) + " – " + stateLabel(entry.getFormState()));
        // Zero width with weight 1 lets the text take the remaining width and pushes both buttons
        // to the row's end.
        row.addView(text, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        row.setOnClickListener(v -> {
            if (editRequestListener != null) {
                editRequestListener.onRequestEdit(formName, entry.getId());
            }
        });
        // This lambda does not check the listener itself; the click handler built in button()
        // checks it before running it.
        row.addView(button(android.R.drawable.ic_dialog_email, R.string.dv_form_email, () ->
                editRequestListener.onRequestEmail(entry.getId(), entry.getFormId())));
        row.addView(button(android.R.drawable.ic_menu_delete, R.string.dv_form_delete, () ->
                editRequestListener.onRequestDelete(entry.getId(), entry.getFormId())));
        return row;
    }

    private ImageButton button(int icon, int description, Runnable action) {
        ImageButton b = new ImageButton(getContext());
        b.setImageResource(icon);
        b.setContentDescription(getContext().getString(description));
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple background so the icon buttons show touch
        // feedback without a box.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        b.setBackgroundResource(tv.resourceId);
        b.setOnClickListener(v -> {
            if (editRequestListener != null) {
                action.run();
            }
        });
        return b;
    }

    private String stateLabel(String state) {
        // A state such as "EDIT" looks up the string "dv_form_state_EDIT", and if no such string
        // exists the raw state is shown; a null state shows "-".
        return state == null ? "-" : FieldView.resLabel(getContext(), "dv_form_state_" + state, state);
    }
}
