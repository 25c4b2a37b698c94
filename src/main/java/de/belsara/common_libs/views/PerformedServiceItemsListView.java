/*
 * Rebuilds one text row per item each time the list is set, or shows a single placeholder text
 * when the list is null or empty, which is also the state after construction. Quantities are
 * formatted with German number rules.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.PerformedServiceItem;
import de.belsara.common_libs.util.Formatters;

import java.text.NumberFormat;
import java.util.List;
import java.util.Locale;

/** The services performed for the order: "quantity × name" and the time, one row each. */
public class PerformedServiceItemsListView extends LinearLayout {

    public PerformedServiceItemsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        setPerformedServiceItems(null);
    }

    public void setPerformedServiceItems(List<PerformedServiceItem> items) {
        removeAllViews();
        if (items == null || items.isEmpty()) {
            TextView empty = FieldView.text(getContext(), 14, false);
            empty.setText(R.string.dv_no_service_items);
            addView(empty);
            return;
        }
        // German formatting uses a decimal comma, so a quantity of 2.5 is shown as "2,5".
        NumberFormat nf = NumberFormat.getNumberInstance(Locale.GERMANY);
        int pad = FieldView.dp(getContext(), 4);
        for (PerformedServiceItem item : items) {
            TextView row = FieldView.text(getContext(), 16, false);
            row.setPadding(0, pad, 0, pad);
            // A missing quantity drops the "× " prefix, a missing name shows "-", and a missing
            // timestamp drops the time in parentheses.
            String quantity = item.getQuantity() == null ? "" : nf.format(item.getQuantity()) + " × ";
            String time = item.getTimestamp() == null ? "" : "  (" + Formatters.format(item.getTimestamp()) + ")";
            row.setText(quantity + (item.getName() == null ? "-" : item.getName()) + time);
            addView(row);
        }
    }
}
