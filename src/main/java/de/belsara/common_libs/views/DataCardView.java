/*
 * Builds a MaterialCardView with a single vertical root: a header row on colorPrimary (icon, a
 * title and label column, an action strip) followed by a body. The addView override sends every
 * child into the body once the body exists, so children declared in XML, which are inflated after
 * the constructor, land below the header. The icon is read from android:icon as a resource id and
 * passed through setIconRes.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.widget.ImageViewCompat;

import com.google.android.material.card.MaterialCardView;

import de.belsara.common_libs.libs.R;

/**
 * A card with a coloured header (icon, title from {@code android:title}, label, action buttons)
 * and a body. Children declared in XML, and views added later, go into the body.
 */
public class DataCardView extends MaterialCardView {
    private final ImageView iconView;
    private final TextView titleView;
    private final TextView labelView;
    private final LinearLayout actions;
    /**
     * The body is null until the constructor assigns it; addView checks it to decide where a child
     * goes.
     */
    private final LinearLayout body;

    public DataCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The header uses the full 12 dp padding only at its start and half of it elsewhere.
        int pad = FieldView.dp(context, 12);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);

        LinearLayout header = new LinearLayout(context);
        header.setGravity(Gravity.CENTER_VERTICAL);
        header.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
        header.setPadding(pad, pad / 2, pad / 2, pad / 2);
        header.setMinimumHeight(FieldView.dp(context, 48));
        iconView = new ImageView(context);
        int size = FieldView.dp(context, 24);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(size, size);
        iconParams.setMarginEnd(pad);
        header.addView(iconView, iconParams);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(LinearLayout.VERTICAL);
        titleView = FieldView.text(context, 16, true);
        titleView.setTextColor(Color.WHITE);
        titleView.setText(FieldView.readText(context, attrs, android.R.attr.title));
        labelView = FieldView.text(context, 13, false);
        labelView.setTextColor(Color.WHITE);
        labelView.setVisibility(GONE);
        texts.addView(titleView);
        texts.addView(labelView);
        // Zero width with weight 1 lets the texts take all space left over, which pushes the
        // action strip to the end of the header.
        header.addView(texts, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        actions = new LinearLayout(context);
        header.addView(actions);
        root.addView(header);

        body = new LinearLayout(context);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(pad, pad / 2, pad, pad / 2);
        root.addView(body);
        // super.addView is called directly because the body is already set, so the own override
        // would put the root into the body, which is the root's own child.
        super.addView(root, -1, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        int icon = 0;
        if (attrs != null) {
            // The raw resource id from the android namespace; 0 when the attribute is absent or
            // not a resource reference, which hides the icon.
            icon = attrs.getAttributeResourceValue("http://schemas.android.com/apk/res/android", "icon", 0);
        }
        setIconRes(icon);
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        // Views added before the body exists go to the card itself; afterwards all of them go into
        // the body.
        if (body == null) {
            super.addView(child, index, params);
        } else {
            body.addView(child, index, params);
        }
    }

    /** Adds a button with that icon to the header. */
    public void addAction(int iconRes, View.OnClickListener listener) {
        ImageButton button = new ImageButton(getContext());
        button.setImageResource(iconRes);
        TypedValue tv = new TypedValue();
        // Resolves the theme's borderless ripple so the buttons show touch feedback on the
        // coloured header.
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, tv, true);
        button.setBackgroundResource(tv.resourceId);
        int size = FieldView.dp(getContext(), 40);
        button.setOnClickListener(listener);
        // Buttons are appended in call order at the end of the header, each 40 dp square.
        actions.addView(button, new LinearLayout.LayoutParams(size, size));
    }

    /** 0 removes the icon. */
    public void setIconRes(int iconRes) {
        // With 0 the icon is GONE, so it takes no room and the texts move to the start.
        if (iconRes == 0) {
            iconView.setImageDrawable(null);
            iconView.setVisibility(GONE);
        } else {
            iconView.setImageResource(iconRes);
            iconView.setVisibility(VISIBLE);
        }
    }

    /** Tints the icon with a colour resource. */
    public void setIconColor(int colorRes) {
        // colorRes must be a colour resource id, not a colour value; ContextCompat.getColor looks
        // it up.
        ImageViewCompat.setImageTintList(iconView, ColorStateList.valueOf(ContextCompat.getColor(getContext(), colorRes)));
    }

    /**
     * The label stays GONE from the constructor until the first call here.
     */
    public void setLabelRes(int labelRes) {
        labelView.setText(labelRes);
        labelView.setVisibility(VISIBLE);
    }
}
