/*
 * JSON-only record, not a Room entity, of a service item performed on an order. It refers to the
 * ServiceItem by serviceItemId, repeats its name, and adds a quantity and a time.
 */
package de.belsara.common_libs.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PerformedServiceItem {
    private Long id;
    private Long orderId;
    private Long serviceItemId;
    private String name;
    /**
     * Double rather than an integer type, so fractional quantities such as 1.5 are kept; it is
     * null when the JSON omits it.
     */
    private Double quantity;
    private Date timestamp;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getServiceItemId() { return serviceItemId; }
    public void setServiceItemId(Long serviceItemId) { this.serviceItemId = serviceItemId; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Double getQuantity() { return quantity; }
    public void setQuantity(Double quantity) { this.quantity = quantity; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
}
