/*
 * Address record stored as a Room row and read from JSON with unknown keys ignored; it pairs
 * street, zip, city and country with optional coordinates.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Shares its simple name with android.location.Location, which is why GeoLocation.fromLocation
 * spells the Android type out in full.
 */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Location {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String name;
    private String street;
    private String zip;
    private String city;
    private String country;
    /**
     * Boxed so that an address without known coordinates keeps null here rather than 0.0, which is
     * a valid point on the map.
     */
    private Double latitude;
    private Double longitude;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getStreet() { return street; }
    public void setStreet(String street) { this.street = street; }
    public String getZip() { return zip; }
    public void setZip(String zip) { this.zip = zip; }
    public String getCity() { return city; }
    public void setCity(String city) { this.city = city; }
    public String getCountry() { return country; }
    public void setCountry(String country) { this.country = country; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
}
