package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Links an assignment to a contact in a role. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactReference {
    public ContactType type;
    public Long contactId;

    public enum ContactType {
        DRIVER, MEMBER, CLIENT, OWNER
    }
}
