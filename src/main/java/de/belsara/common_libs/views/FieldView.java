/*
 * Builds a vertical label-over-value field in code and supplies static helpers that the other
 * views in this package reuse: reading one XML attribute, looking up a string resource by name,
 * converting dp to pixels, creating sized text views, and showing or hiding a text view by its
 * content. The constructor creates both text views and reads the label from the hint attribute. It
 * then calls setValue(null), so a new field stays hidden until it is given a non-blank value.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A label above a value. The label comes from {@code android:hint} in XML (or {@link #setLabel}).
 * The whole view is hidden while the value is empty.
 */
public class FieldView extends LinearLayout {
    private final TextView labelView;
    private final TextView valueView;

    public FieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // Four dp of padding above and below, converted by dp(); at a density of 2.0 that is 8 px
        // each.
        int pad = dp(context, 4);
        setPadding(0, pad, 0, pad);
        labelView = new TextView(context);
        labelView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        labelView.setAlpha(0.7f);
        valueView = new TextView(context);
        valueView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        // Selectable so the user can copy the shown value.
        valueView.setTextIsSelectable(true);
        addView(labelView);
        addView(valueView);
        setLabel(readText(context, attrs, android.R.attr.hint));
        // Hides the whole field from the start; it only appears once setValue receives text that
        // is not blank.
        setValue(null);
    }

    public void setLabel(CharSequence label) {
        labelView.setText(label);
        // Only null or zero-length hides the label, so a label made of spaces still takes a line;
        // when hidden, the value sits at the top without a gap.
        labelView.setVisibility(label == null || label.length() == 0 ? GONE : VISIBLE);
    }

    public void setValue(String value) {
        // Null is stored as "", so getValue returns "" rather than null after setValue(null).
        valueView.setText(value == null ? "" : value);
        // The visibility test trims, so "  " hides the field even though getValue still returns
        // the spaces.
        setVisibility(value == null || value.trim().isEmpty() ? GONE : VISIBLE);
    }

    public String getValue() {
        return valueView.getText().toString();
    }

    static CharSequence readText(Context context, AttributeSet attrs, int attr) {
        if (attrs == null) {
            return null;
        }
        // A one-element attribute array, so index 0 below is the requested attribute.
        TypedArray a = context.obtainStyledAttributes(attrs, new int[]{attr});
        CharSequence text = a.getText(0);
        // The TypedArray is recycled only after the text has been read from it.
        a.recycle();
        return text;
    }

    /** The string resource of that name, or the fallback when there is none. */
    static String resLabel(Context context, String resName, String fallback) {
        // getIdentifier returns 0 when no string of that name exists in the app package, which
        // selects the fallback.
        int id = context.getResources().getIdentifier(resName, "string", context.getPackageName());
        return id != 0 ? context.getString(id) : fallback;
    }

    static int dp(Context context, int dp) {
        // Rounds to the nearest pixel; dp(context, 4) at density 2.75 gives 11.0, so 11.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    static TextView text(Context context, float sp, boolean bold) {
        TextView tv = new TextView(context);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        if (bold) {
            tv.setTypeface(Typeface.DEFAULT_BOLD);
        }
        return tv;
    }

    /** Sets the text and hides the view when it is empty. */
    static void show(TextView view, CharSequence text) {
        view.setText(text);
        // Trims before testing, so whitespace-only text hides the view just like null.
        view.setVisibility(text == null || text.toString().trim().isEmpty() ? View.GONE : View.VISIBLE);
    }
}
