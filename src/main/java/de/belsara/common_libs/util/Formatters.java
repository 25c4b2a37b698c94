/*
 * Turns dates into German-locale text, by default day.month.year with 24-hour time; a null date
 * gives an empty string.
 */
package de.belsara.common_libs.util;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Formatters {
    public static final String DEFAULT_PATTERN = "dd.MM.yyyy HH:mm";

    /** Formats the date with the pattern; null gives "". */
    public static String format(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(pattern, Locale.GERMANY).format(date);
    }

    public static String format(Date date) {
        return format(date, DEFAULT_PATTERN);
    }
}
