package de.belsara.common_libs.util;

import java.util.List;

import de.belsara.common_libs.models.FormInfoEntry;

public class FreeFormHelper {

    /** True when the list holds an entry that is not optional; false for null or empty lists. */
    public static boolean hasMandatoryForm(List<FormInfoEntry> formInfoEntries) {
        if (formInfoEntries == null) {
            return false;
        }
        for (FormInfoEntry entry : formInfoEntries) {
            if (entry != null && !Boolean.TRUE.equals(entry.getOptional())) {
                return true;
            }
        }
        return false;
    }
}
