/*
 * Contact record stored as a Room row and deserialized by Jackson, with unknown keys ignored.
 * Besides the single phoneNumber it carries a list of Communication entries, and the getter never
 * hands that list out as null.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Contact {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String foreName;
    private String lastName;
    private String companyName;
    private String phoneNumber;
    private List<Communication> communication;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getForeName() { return foreName; }
    public void setForeName(String foreName) { this.foreName = foreName; }
    public String getLastName() { return lastName; }
    public void setLastName(String lastName) { this.lastName = lastName; }
    public String getCompanyName() { return companyName; }
    public void setCompanyName(String companyName) { this.companyName = companyName; }
    public String getPhoneNumber() { return phoneNumber; }
    public void setPhoneNumber(String phoneNumber) { this.phoneNumber = phoneNumber; }
    /**
     * When no list is set, creates an empty one and stores it in the field, so callers can add
     * entries directly and the additions stay on this object; after setCommunication(null) the
     * next call starts a fresh empty list.
     */
    public List<Communication> getCommunication() {
        if (communication == null) communication = new ArrayList<>();
        return communication;
    }
    public void setCommunication(List<Communication> communication) { this.communication = communication; }
}
