package de.belsara.common_libs.views;

import android.content.Context;
import android.util.AttributeSet;

import de.belsara.common_libs.util.Formatters;

import java.util.Date;

/** A {@link FieldView} for a date, shown as "dd.MM.yyyy HH:mm". */
public class DateFieldView extends FieldView {

    public DateFieldView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setValue(Date date) {
        setValue(date == null ? null : Formatters.format(date));
    }
}
