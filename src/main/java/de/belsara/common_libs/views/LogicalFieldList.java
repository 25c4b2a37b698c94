/*
 * Keeps remarks in insertion order by key and builds one row per remark only when
 * notifyDataSetChanged is called, so addRemark alone changes nothing on screen. Each row's toggle
 * group writes its result back into the remark object the row was built for. After any real
 * change, the listener receives a fresh list of all remarks. Selection changes are handled in
 * tasks posted to the main looper, so the value is read after the group has finished its own
 * updates.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import de.belsara.common_libs.libs.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Yes/no remarks, one row per key with icon, label and a "Ja"/"Nein" toggle; neither selected
 * means unknown (null). Rows are (re)built by {@link #notifyDataSetChanged()}. A change by the user
 * calls the change listener with all remarks.
 */
public class LogicalFieldList extends LinearLayout {
    public interface OnChangeListener {
        void onChange(List<LogicalRemark> remarks);
    }

    /**
     * Plain mutable holder; value is overwritten by the row's toggle listener.
     */
    public static class LogicalRemark {
        public String id;
        public Boolean value;
        public int iconRes;
        public int labelRes;
        public boolean readOnly;

        public LogicalRemark(String id, int iconRes, int labelRes, Boolean value, boolean readOnly) {
            this.id = id;
            this.iconRes = iconRes;
            this.labelRes = labelRes;
            this.value = value;
            this.readOnly = readOnly;
        }
    }

    /**
     * Re-adding an existing key replaces the remark but keeps its original position.
     */
    private final Map<String, LogicalRemark> remarks = new LinkedHashMap<>();
    private OnChangeListener onChangeListener;
    /**
     * Posts to the main looper, so the posted checks run on the UI thread after the current click
     * has been handled.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    public LogicalFieldList(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** Adds a remark, or replaces the one with the same key. Shown after notifyDataSetChanged. */
    public void addRemark(String key, int iconRes, int labelRes, Boolean value, boolean readOnly) {
        remarks.put(key, new LogicalRemark(key, iconRes, labelRes, value, readOnly));
    }

    public void setOnChangeListener(OnChangeListener listener) {
        this.onChangeListener = listener;
    }

    private List<LogicalRemark> getRemarks() {
        // Returns a new list each call, but the remark objects in it are the same ones this view
        // holds.
        return new ArrayList<>(remarks.values());
    }

    public void notifyDataSetChanged() {
        // Removes all rows, and their listeners with them, before building one row per remark in
        // map order.
        removeAllViews();
        for (LogicalRemark remark : remarks.values()) {
            addView(createRow(remark));
        }
    }

    private LinearLayout createRow(LogicalRemark remark) {
        Context context = getContext();
        LinearLayout row = new LinearLayout(context);
        row.setGravity(Gravity.CENTER_VERTICAL);
        int pad = FieldView.dp(context, 4);
        row.setPadding(0, pad, 0, pad);
        ImageView icon = new ImageView(context);
        // An iconRes of 0 leaves the image empty, but the 24 dp slot is still reserved.
        if (remark.iconRes != 0) {
            icon.setImageResource(remark.iconRes);
        }
        icon.setColorFilter(getResources().getColor(R.color.colorPrimary));
        int size = FieldView.dp(context, 24);
        LayoutParams iconParams = new LayoutParams(size, size);
        // The gap after the icon is three times the 4 dp padding, that is 12 dp.
        iconParams.setMarginEnd(pad * 3);
        row.addView(icon, iconParams);
        TextView label = FieldView.text(context, 16, false);
        if (remark.labelRes != 0) {
            label.setText(remark.labelRes);
        }
        row.addView(label, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));

        MaterialButtonToggleGroup group = new MaterialButtonToggleGroup(context);
        // Allows at most one checked button; tapping the checked one again can leave neither
        // checked, which maps to null.
        group.setSingleSelection(true);
        MaterialButton yes = new MaterialButton(context, null, R.attr.materialButtonOutlinedStyle);
        // Generated ids let group.check and getCheckedButtonId tell the two buttons apart.
        yes.setId(generateViewId());
        yes.setText(R.string.dv_yes);
        MaterialButton no = new MaterialButton(context, null, R.attr.materialButtonOutlinedStyle);
        no.setId(generateViewId());
        no.setText(R.string.dv_no);
        group.addView(yes);
        group.addView(no);
        if (remark.value != null) {
            // The initial check happens before the listener is added, so building a row does not
            // report a change.
            group.check(remark.value ? yes.getId() : no.getId());
        }
        // Read-only rows still show their value but cannot be toggled.
        yes.setEnabled(!remark.readOnly);
        no.setEnabled(!remark.readOnly);
        // evaluated once the group has settled: switching yes/no fires an uncheck and a check
        group.addOnButtonCheckedListener((g, checkedId, isChecked) -> handler.post(() -> {
            // Reads the group's settled state instead of the callback's arguments.
            int checked = g.getCheckedButtonId();
            Boolean value = checked == yes.getId() ? Boolean.TRUE : checked == no.getId() ? Boolean.FALSE : null;
            // When switching from yes to no, two tasks are posted. The first sees no checked,
            // stores FALSE and notifies; the second also sees FALSE and returns here, so the
            // listener fires once.
            if (Objects.equals(value, remark.value)) {
                return;
            }
            remark.value = value;
            if (onChangeListener != null) {
                onChangeListener.onChange(getRemarks());
            }
        }));
        row.addView(group);
        return row;
    }
}
