package de.belsara.common_libs.util;

import java.util.Collection;
import java.util.Map;

public final class ObjectUtilities {
    private ObjectUtilities() {
    }

    /** False for null, an empty (or blank) string, an empty collection and an empty map. */
    public static boolean notEmpty(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().length() > 0;
        }
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return !((Map<?, ?>) value).isEmpty();
        }
        return true;
    }
}
