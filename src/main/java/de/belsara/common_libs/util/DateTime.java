package de.belsara.common_libs.util;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public class DateTime {

    /**
     * Difference to - from in the given unit (negative when to lies before from). Null dates count as 0.
     */
    public static long getDateDiff(Date from, Date to, TimeUnit unit) {
        if (from == null || to == null) {
            return 0;
        }
        return unit.convert(to.getTime() - from.getTime(), TimeUnit.MILLISECONDS);
    }
}
