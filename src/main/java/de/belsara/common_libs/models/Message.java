/*
 * Single chat message stored as a Room row and read from JSON. It points to its Conversation only
 * through conversationId, with no foreign key declared, and records the sender both by id and by
 * display name.
 */
package de.belsara.common_libs.models;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.Date;

@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class Message {
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long conversationId;
    private String text;
    private Long senderId;
    private String senderName;
    private Date timestamp;
    /**
     * Primitive, so a message created locally or deserialized without this key starts as unread.
     */
    private boolean read;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getConversationId() { return conversationId; }
    public void setConversationId(Long conversationId) { this.conversationId = conversationId; }
    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
    public Long getSenderId() { return senderId; }
    public void setSenderId(Long senderId) { this.senderId = senderId; }
    public String getSenderName() { return senderName; }
    public void setSenderName(String senderName) { this.senderName = senderName; }
    public Date getTimestamp() { return timestamp; }
    public void setTimestamp(Date timestamp) { this.timestamp = timestamp; }
    public boolean isRead() { return read; }
    public void setRead(boolean read) { this.read = read; }
}
