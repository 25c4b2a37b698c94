package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Holder of the nested tour step types. */
public class TourStep_ {
    private TourStep_() {
    }

    /** What a tour step needs to be confirmed with: type SIMPLE or SIGNATURE, optional text. */
    @JsonIgnoreProperties(ignoreUnknown = true)
    public static class ConfirmData {
        public String type;
        public String text;
    }
}
