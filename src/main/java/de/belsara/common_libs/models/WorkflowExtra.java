package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A status extra: type INTERNAL (field is a path like order.x) or EXTRA (field is a key of the extras map). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class WorkflowExtra {
    private String type;
    private String field;
    private String label;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getField() { return field; }
    public void setField(String field) { this.field = field; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
}
