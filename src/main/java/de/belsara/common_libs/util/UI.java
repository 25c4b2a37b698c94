/*
 * Android view helpers: converting dp to pixels with the system display density, and stretching a
 * ListView to the summed height of all its rows.
 */
package de.belsara.common_libs.util;

import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

public final class UI {
    private UI() {
    }

    public static int dpToPx(int dp) {
        // Density 1.5 turns 3 dp into 4.5, which rounds to 5 px.
        return Math.round(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    /** Sizes a ListView (e.g. inside a ScrollView) so that all its rows are shown. */
    public static void setListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();
        if (adapter == null) {
            return;
        }
        int width = View.MeasureSpec.makeMeasureSpec(listView.getWidth(), View.MeasureSpec.UNSPECIFIED);
        int height = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View item = adapter.getView(i, null, listView);
            // With an UNSPECIFIED width spec the list width is only a hint; each row is inflated
            // fresh because no convertView is passed.
            item.measure(width, View.MeasureSpec.UNSPECIFIED);
            height += item.getMeasuredHeight();
        }
        ViewGroup.LayoutParams params = listView.getLayoutParams();
        // Rows plus one divider between each pair: three 40 px rows with 2 px dividers give 124;
        // an empty adapter gives 0.
        params.height = height + listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1);
        listView.setLayoutParams(params);
        listView.requestLayout();
    }
}
