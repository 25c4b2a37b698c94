/*
 * Keeps the value as a string and pairs the entries (labels) with entryValues by index.
 * updateValueView finds the value's index in entryValues and shows the entry at that index, the
 * raw value when it is not listed, or "-" when it is null. A tap runs showChoice, whose dialog
 * preselects the current index; a pick either does nothing or goes through setValue and then the
 * listener.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;

import java.util.Objects;

import de.belsara.common_libs.libs.R;

/**
 * Shows a label and the label of the current value, one of a fixed set of enum names. A tap opens a
 * choice dialog; a choice by the user sets the value and calls the change listener (a choice of the
 * current value only when reselect is enabled). setValue from code does not call the listener.
 * Entries (labels) and entry values (enum names) come from android:entries / android:entryValues or
 * {@link #setEntries}.
 */
public class EnumFieldView extends LinearLayout {

    public interface OnChangeListener {
        void onChange(EnumFieldView view);
    }

    private final TextView labelView;
    private final TextView valueView;
    /**
     * Empty arrays let indexOf and showChoice work before any entries are set.
     */
    private CharSequence[] entries = new CharSequence[0];
    private CharSequence[] entryValues = new CharSequence[0];
    private String value;
    private boolean reselectEnabled;
    private OnChangeListener onChangeListener;

    public EnumFieldView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        addView(labelView);
        addView(valueView);
        if (attrs != null) {
            TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.EnumFieldView);
            labelView.setText(a.getText(R.styleable.EnumFieldView_android_label));
            CharSequence[] entries = a.getTextArray(R.styleable.EnumFieldView_android_entries);
            CharSequence[] entryValues = a.getTextArray(R.styleable.EnumFieldView_android_entryValues);
            a.recycle();
            // Entries without entryValues serve as their own values; entryValues without entries
            // are ignored.
            if (entries != null) {
                setEntries(entries, entryValues != null ? entryValues : entries);
            }
        }
        // Hides the label row when android:label is missing or empty.
        labelView.setVisibility(labelView.getText().length() == 0 ? GONE : VISIBLE);
        setClickable(true);
        setOnClickListener(v -> showChoice());
    }

    public void setEntries(CharSequence[] entries, CharSequence[] entryValues) {
        this.entries = entries;
        this.entryValues = entryValues;
        // The value is kept and only its display is redone, so a value set before the entries gets
        // its label once they arrive.
        updateValueView();
    }

    public void setReselectEnabled(boolean reselectEnabled) {
        this.reselectEnabled = reselectEnabled;
    }

    public void setOnChangeListener(OnChangeListener onChangeListener) {
        this.onChangeListener = onChangeListener;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
        updateValueView();
    }

    /**
     * Compares the string form of each entry value; returns -1 for a null or unlisted v. For
     * example, entryValues ["OPEN", "DONE"] and v "DONE" give 1.
     */
    private int indexOf(String v) {
        for (int i = 0; i < entryValues.length; i++) {
            if (entryValues[i].toString().equals(v)) {
                return i;
            }
        }
        return -1;
    }

    private void updateValueView() {
        int i = indexOf(value);
        // Example: value "DONE" with entries ["Offen", "Erledigt"] shows "Erledigt"; an unlisted
        // "X" shows "X"; null shows "-".
        valueView.setText(i >= 0 && i < entries.length ? entries[i] : (value == null ? "-" : value));
    }

    private void showChoice() {
        // A disabled view, or one without values, opens no dialog.
        if (!isEnabled() || entryValues.length == 0) {
            return;
        }
        new MaterialAlertDialogBuilder(getContext())
                .setTitle(labelView.getText())
                .setSingleChoiceItems(entries, indexOf(value), (dialog, which) -> {
                    // The dialog closes on the first tap, so a pick takes effect at once without a
                    // confirm button.
                    dialog.dismiss();
                    String newValue = entryValues[which].toString();
                    boolean changed = !Objects.equals(newValue, value);
                    // Picking the current value again only updates the value and calls the
                    // listener when reselect is enabled.
                    if (changed || reselectEnabled) {
                        setValue(newValue);
                        if (onChangeListener != null) {
                            onChangeListener.onChange(this);
                        }
                    }
                })
                .show();
    }
}
