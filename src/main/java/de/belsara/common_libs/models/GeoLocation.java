/*
 * Plain position value, not a Room entity, built from an Android Location by fromLocation or
 * filled by Jackson from JSON. Accuracy and speed are boxed so that an unknown value can stay
 * null.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

/** A measured position (from the device's location provider). */
@JsonIgnoreProperties(ignoreUnknown = true)
public class GeoLocation {
    private Long id;
    private Double latitude;
    private Double longitude;
    private Float accuracy;
    private Float speed;
    private Date timestamp;

    /**
     * Returns null for null input. Latitude and longitude are always copied. Accuracy and speed
     * are copied only when the provider reports them, because Location returns 0 for them when
     * absent, which would read as a perfect fix or a standstill. The fix time in milliseconds
     * since the epoch becomes the timestamp, and id is left null.
     */
    public static GeoLocation fromLocation(android.location.Location location) {
        if (location == null) return null;
        GeoLocation geoLocation = new GeoLocation();
        geoLocation.setLatitude(location.getLatitude());
        geoLocation.setLongitude(location.getLongitude());
        if (location.hasAccuracy()) geoLocation.setAccuracy(location.getAccuracy());
        if (location.hasSpeed()) geoLocation.setSpeed(location.getSpeed());
        geoLocation.setTimestamp(new Date(location.getTime()));
        return geoLocation;
    }

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Double getLatitude() { return latitude; }
    public void setLatitude(Double latitude) { this.latitude = latitude; }
    public Double getLongitude() { return longitude; }
    public void setLongitude(Double longitude) { this.longitude = longitude; }
    public Float getAccuracy() { return accuracy; }
    public void setAccuracy(Float accuracy) { this.accuracy = accuracy; }
    public Float getSpeed() { return speed; }
    public void setSpeed(Float speed) { this.speed = speed; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
}
