/*
 * Builds a padded vertical block in code: a bold title followed by three labelled DateFieldViews,
 * in the order the field helper is called. setTimeConstraints fills all three at once and shows or
 * hides the whole block.
 */
package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.belsara.common_libs.libs.R;
import de.belsara.common_libs.models.TimeConstraints;

/**
 * The assignment's time constraints under the title "Zeitvorgaben": earliest start, latest start
 * and latest end. The whole view is hidden while none is set.
 */
public class TimeConstraintsView extends LinearLayout {
    private final DateFieldView earliestStartView;
    private final DateFieldView latestStartView;
    private final DateFieldView latestEndView;

    public TimeConstraintsView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        int pad = FieldView.dp(context, 12);
        setPadding(pad, pad, pad, pad);
        TextView title = FieldView.text(context, 16, true);
        title.setText(R.string.dv_time_constraints);
        addView(title);
        earliestStartView = field(R.string.dv_earliest_start);
        latestStartView = field(R.string.dv_latest_start);
        latestEndView = field(R.string.dv_latest_end);
        // Calling this with null makes the view start out hidden until constraints are set.
        setTimeConstraints(null);
    }

    /**
     * Each call appends a labelled date field, so the order of calls gives the order on screen.
     */
    private DateFieldView field(int label) {
        DateFieldView view = new DateFieldView(getContext(), null);
        view.setLabel(getContext().getString(label));
        addView(view);
        return view;
    }

    public void setTimeConstraints(TimeConstraints timeConstraints) {
        // Empty means a null object or all three values null. A single set value makes the view
        // visible, and the unset fields get null.
        boolean empty = timeConstraints == null || (timeConstraints.getEarliestStart() == null
                && timeConstraints.getLatestStart() == null && timeConstraints.getLatestEnd() == null);
        // The empty check also guards these getters against a null timeConstraints.
        earliestStartView.setValue(empty ? null : timeConstraints.getEarliestStart());
        latestStartView.setValue(empty ? null : timeConstraints.getLatestStart());
        latestEndView.setValue(empty ? null : timeConstraints.getLatestEnd());
        setVisibility(empty ? GONE : VISIBLE);
    }
}
