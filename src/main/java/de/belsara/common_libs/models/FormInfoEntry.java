package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A form that a workflow status, order or tour step asks for. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FormInfoEntry {
    private String form;
    private Boolean optional;

    public String getForm() { return form; }
    public void setForm(String form) { this.form = form; }
    public Boolean getOptional() {
        return Boolean.TRUE.equals(optional);
    }
    public void setOptional(Boolean optional) { this.optional = optional; }
}
