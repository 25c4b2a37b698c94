/*
 * Lists a model's readable properties below an edit toolbar. setValue hands the model to the
 * static showProperties, which clears the body and walks the model's public methods sorted by
 * name. propertyName keeps only getters that do not end in an id, format turns each returned value
 * into text or null, and each non-blank text becomes a labelled FieldView row. When no row
 * results, a dv_no_data text is added instead. T only types the argument of setValue.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.util.Formatters;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Arrays;
import java.util.Date;

/**
 * Shows the simple, non-empty bean properties of a model (strings, numbers, booleans, dates and
 * enums, read through its getters; ids left out), one labelled row each, below a toolbar whose
 * menu holds {@code action_edit}. The title comes from {@code android:hint}. A row is labelled with
 * the string resource {@code dv_field_<property>} when it exists, else with the property name.
 */
public class DynamicModelFieldView<T> extends LinearLayout {
    private static final String TAG = "DynamicModelFieldView";
    private final Toolbar toolbar;
    private final LinearLayout body;

    public DynamicModelFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        toolbar = new Toolbar(context);
        toolbar.setTitle(FieldView.readText(context, attrs, android.R.attr.hint));
        toolbar.inflateMenu(R.menu.view_model_edit);
        addView(toolbar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        int pad = FieldView.dp(context, 16);
        body.setPadding(pad, 0, pad, pad / 2);
        addView(body);
        // The constructor passes null so the body shows dv_no_data from the start.
        setValue(null);
    }

    public void setActionMenuListener(Toolbar.OnMenuItemClickListener listener) {
        toolbar.setOnMenuItemClickListener(listener);
    }

    public void setValue(T model) {
        showProperties(body, model);
    }

    /** Replaces the children of body with one FieldView per shown property of model. */
    static void showProperties(LinearLayout body, Object model) {
        Context context = body.getContext();
        // Clearing first makes repeated calls replace the rows instead of adding to them.
        body.removeAllViews();
        if (model != null) {
            // getMethods includes inherited public methods in no fixed order; sorting by method
            // name gives a stable row order, e.g. getZip, isActive, getCity → getCity, getZip,
            // isActive.
            Method[] methods = model.getClass().getMethods();
            Arrays.sort(methods, (a, b) -> a.getName().compareTo(b.getName()));
            for (Method m : methods) {
                String property = propertyName(m);
                if (property == null) {
                    continue;
                }
                try {
                    // format returns null for unsupported types such as lists or nested models,
                    // and those values are skipped just like blank strings.
                    String text = format(context, m.invoke(model));
                    if (text == null || text.trim().isEmpty()) {
                        continue;
                    }
                    FieldView row = new FieldView(context, null);
                    row.setLabel(FieldView.resLabel(context, "dv_field_" + property, property));
                    row.setValue(text);
                    body.addView(row);
                } catch (Exception e) {
                    Log.w(TAG, "cannot read " + property, e);
                }
            }
        }
        if (body.getChildCount() == 0) {
            TextView empty = FieldView.text(context, 14, false);
            empty.setText(R.string.dv_no_data);
            body.addView(empty);
        }
    }

    private static String propertyName(Method m) {
        // Only non-static, parameterless methods not declared by Object qualify, which keeps
        // getClass out.
        if (m.getParameterTypes().length != 0 || Modifier.isStatic(m.getModifiers())
                || m.getDeclaringClass() == Object.class) {
            return null;
        }
        String name = m.getName();
        String p;
        // A method named just "get" or "is" is excluded, and "is" counts only for boolean or
        // Boolean return types.
        if (name.startsWith("get") && name.length() > 3) {
            p = name.substring(3);
        } else if (name.startsWith("is") && name.length() > 2
                && (m.getReturnType() == boolean.class || m.getReturnType() == Boolean.class)) {
            p = name.substring(2);
        } else {
            return null;
        }
        // Lowercases just the first letter: getFirstName → firstName, getURL → uRL.
        p = Character.toLowerCase(p.charAt(0)) + p.substring(1);
        // ids mean nothing to the reader
        return p.equals("id") || p.endsWith("Id") ? null : p;
    }

    /**
     * Booleans map to dv_yes or dv_no, dates go through Formatters, and char sequences, numbers
     * and enums use toString; anything else gives null.
     */
    private static String format(Context context, Object v) {
        if (v instanceof Boolean) {
            return context.getString((Boolean) v ? R.string.dv_yes : R.string.dv_no);
        }
        if (v instanceof Date) {
            return Formatters.format((Date) v);
        }
        if (v instanceof CharSequence || v instanceof Number || v instanceof Enum) {
            return v.toString();
        }
        return null;
    }
}
