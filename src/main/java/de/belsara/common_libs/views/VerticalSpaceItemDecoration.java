/*
 * Adds a gap below every item except the last one. setSpaceOffset converts dp to pixels once with
 * the screen density, and RecyclerView asks getItemOffsets for each item's offset.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** Adds a vertical gap (in dp, default 8) below every item but the last. */
public class VerticalSpaceItemDecoration extends RecyclerView.ItemDecoration {
    private final float density;
    private int spacePx;

    public VerticalSpaceItemDecoration(Context context) {
        density = context.getResources().getDisplayMetrics().density;
        setSpaceOffset(8);
    }

    /** The gap in dp. */
    public void setSpaceOffset(int dp) {
        // Rounded to whole pixels, e.g. 8 dp at density 2.75 gives 22 px.
        spacePx = Math.round(dp * density);
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent,
                               @NonNull RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);
        // Views being removed report NO_POSITION and get no gap, and neither does the last
        // position. With 5 items, only positions 0 to 3 get the gap.
        if (position != RecyclerView.NO_POSITION && position < state.getItemCount() - 1) {
            outRect.bottom = spacePx;
        }
    }
}
