/*
 * Plain JSON-mapped holder for an assignment target: its id, its type as a text name and the id of
 * its location, with unknown JSON properties ignored when reading.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** A target of an assignment; type is a TargetType name. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Target {
    private Long id;
    private String type;
    private Long locationId;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getType() { return type; }
    public void setType(String type) { this.type = type; }
    public Long getLocationId() { return locationId; }
    public void setLocationId(Long locationId) { this.locationId = locationId; }
}
