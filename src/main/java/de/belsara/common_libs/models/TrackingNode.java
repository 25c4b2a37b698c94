/*
 * JSON-mapped record linking a geographic position to company, user, order and operator ids. It
 * only carries data, with no checks, and every field may be null.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TrackingNode {
    private Long companyId;
    private Long userId;
    private Long orderId;
    private Long operatorId;
    /**
     * Stays null until set, so readers must check it before using the position.
     */
    private GeoLocation geoLocation;

    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Long getUserId() { return userId; }
    public void setUserId(Long userId) { this.userId = userId; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getOperatorId() { return operatorId; }
    public void setOperatorId(Long operatorId) { this.operatorId = operatorId; }
    public GeoLocation getGeoLocation() { return geoLocation; }
    public void setGeoLocation(GeoLocation geoLocation) { this.geoLocation = geoLocation; }
}
