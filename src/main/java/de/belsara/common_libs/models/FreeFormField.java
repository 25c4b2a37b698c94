package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/** One field of a form template; type is TEXT, NUMBER, BOOLEAN, DATE, SELECT (options), SIGNATURE or PHOTO (an attachment). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class FreeFormField {
    private String name;
    private String label;
    private String type;
    private Boolean required;
    private List<String> options;

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getLabel() { return label; }
    public void setLabel(String label) { this.label = label; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Boolean getRequired() { return required; }
    public void setRequired(Boolean required) { this.required = required; }
    public List<String> getOptions() { return options; }
    public void setOptions(List<String> options) { this.options = options; }
}
