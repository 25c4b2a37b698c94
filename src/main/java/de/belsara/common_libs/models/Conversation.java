/*
 * Conversation summary stored as a Room row and read from JSON. It refers to a company, an order
 * and an operator only by id, and also keeps an unread count and the latest message text and time.
 * Within this class these values are plain fields that hold whatever was last set.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Conversation {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private String title;
    private Long companyId;
    private Long orderId;
    private Long operatorId;
    /**
     * Boxed, so null means no count was supplied, which is distinct from zero.
     */
    private Integer unreadCount;
    private String lastMessage;
    /**
     * Room cannot store a Date column natively, so persisting this field depends on a registered
     * type converter.
     */
    private Date timestamp;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getTitle() { return title; }
    public void setTitle(String title) { this.title = title; }
    public Long getCompanyId() { return companyId; }
    public void setCompanyId(Long companyId) { this.companyId = companyId; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getOperatorId() { return operatorId; }
    public void setOperatorId(Long operatorId) { this.operatorId = operatorId; }
    public Integer getUnreadCount() { return unreadCount; }
    public void setUnreadCount(Integer unreadCount) { this.unreadCount = unreadCount; }
    public String getLastMessage() { return lastMessage; }
    public void setLastMessage(String lastMessage) { this.lastMessage = lastMessage; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
}
