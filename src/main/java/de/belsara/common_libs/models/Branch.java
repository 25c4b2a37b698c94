/*
 * Branch record stored as a Room table row and read from JSON by Jackson, which skips unknown keys
 * instead of failing.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Branch {
    /**
     * Left null, Room assigns a new key on insert; a non-null value is written as given.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String name;
    private String shortName;
    /**
     * Refers to a location only by number; no foreign key is declared, so an id with no matching
     * row is not rejected.
     */
    private Long locationId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getShortName() { return shortName; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    public Long getLocationId() { return locationId; }
    public void setLocationId(Long locationId) { this.locationId = locationId; }
}
