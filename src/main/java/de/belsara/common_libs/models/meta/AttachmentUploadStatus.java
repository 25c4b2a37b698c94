/*
 * Room entity and JSON model tracking the upload of one form attachment file. It ties the file to
 * an order, form and form entry, a local id and a filename. The uploaded flag records whether that
 * file has been sent.
 */
package de.belsara.common_libs.models.meta;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** Upload state of one form attachment file. */
@Entity
@JsonIgnoreProperties(ignoreUnknown = true)
public class AttachmentUploadStatus {
    /**
     * Room assigns the id on insert when it is null.
     */
    @PrimaryKey(autoGenerate = true)
    private Long id;
    private Long orderId;
    private Long formId;
    private Long entryId;
    private String localId;
    private String filename;
    /**
     * Primitive boolean, so a new row or missing JSON value starts as false, meaning not yet
     * uploaded.
     */
    private boolean uploaded;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public Long getOrderId() { return orderId; }
    public void setOrderId(Long orderId) { this.orderId = orderId; }
    public Long getFormId() { return formId; }
    public void setFormId(Long formId) { this.formId = formId; }
    public Long getEntryId() { return entryId; }
    public void setEntryId(Long entryId) { this.entryId = entryId; }
    public String getLocalId() { return localId; }
    public void setLocalId(String localId) { this.localId = localId; }
    public String getFilename() { return filename; }
    public void setFilename(String filename) { this.filename = filename; }
    public boolean isUploaded() { return uploaded; }
    public void setUploaded(boolean uploaded) { this.uploaded = uploaded; }
}
