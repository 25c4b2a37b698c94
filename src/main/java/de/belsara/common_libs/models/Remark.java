/*
 * JSON-only wrapper around a single text; unknown keys are ignored, and text stays null if absent.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Remark {
    private String text;

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
