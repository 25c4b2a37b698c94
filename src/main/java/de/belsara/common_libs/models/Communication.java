package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A contact's e-mail address or phone number; type is a CommunicationType name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Communication {
    private String type;
    private String info;

    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public String getInfo() { return info; }
    public void setInfo(String info) { this.info = info; }
}
