/*
 * Serializable value object holding one attachment row. The constructor fills every value read
 * from the query, and all of these stay fixed afterwards. The only mutable values are the icon
 * path and title of the file type, which have setters.
 */
package com.galroto.ctf.dataobject.attachment;

import java.io.Serializable;
import java.util.Date;

/**
 * One attachment of an object, with the stored file it refers to and its creator. Built by the
 * attachment queries; the icon path and title of its file type are set later by the UI.
 */
public class AttachmentData implements Serializable {

    /**
     * Must be changed if the fields change in a way that breaks older serialized copies; otherwise
     * deserializing them can fail or fill wrong values.
     */
    private static final long serialVersionUID = 1L;

    private String attachmentId;
    private String objectId;
    private String transactionId;
    /**
     * The id of the stored file record.
     */
    private String fileId;
    /**
     * The id of the file content in the file storage.
     */
    private String rawFileId;
    private String fileName;
    private String mimeType;
    /**
     * A long, so sizes above Integer.MAX_VALUE fit without overflow.
     */
    private long fileSize;
    private boolean deleted;
    private Date dateCreated;
    private String createdByUsername;
    private String createdByFullname;
    /**
     * Null from construction until setMimeTypeIconPath is called, and likewise mimeTypeIconTitle.
     * Readers must allow for null.
     */
    private String mimeTypeIconPath;
    private String mimeTypeIconTitle;

    /**
     * Takes twelve values in a fixed order that the query has to match argument by argument.
     * Swapping two String arguments, such as fileId and rawFileId, compiles but stores wrong
     * values.
     */
    public AttachmentData(String attachmentId, String objectId, String transactionId, String fileId, String rawFileId, String fileName, String mimeType, long fileSize, boolean deleted, Date dateCreated, String createdByUsername, String createdByFullname) {
        this.attachmentId = attachmentId;
        this.objectId = objectId;
        this.transactionId = transactionId;
        this.fileId = fileId;
        this.rawFileId = rawFileId;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.fileSize = fileSize;
        this.deleted = deleted;
        this.dateCreated = dateCreated;
        this.createdByUsername = createdByUsername;
        this.createdByFullname = createdByFullname;
    }

    public String getAttachmentId() {
        return attachmentId;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getFileId() {
        return fileId;
    }

    public String getRawFileId() {
        return rawFileId;
    }

    public String getFileName() {
        return fileName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public long getFileSize() {
        return fileSize;
    }

    /**
     * Reflects the deleted value passed to the constructor. Nothing here filters out deleted
     * attachments.
     */
    public boolean isDeleted() {
        return deleted;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getCreatedByUsername() {
        return createdByUsername;
    }

    public String getCreatedByFullname() {
        return createdByFullname;
    }

    public String getMimeTypeIconPath() {
        return mimeTypeIconPath;
    }

    public String getMimeTypeIconTitle() {
        return mimeTypeIconTitle;
    }

    /**
     * One of only two setters. Each icon value is set on its own, so setting the path leaves the
     * title unchanged.
     */
    public void setMimeTypeIconPath(String mimeTypeIconPath) {
        this.mimeTypeIconPath = mimeTypeIconPath;
    }

    public void setMimeTypeIconTitle(String mimeTypeIconTitle) {
        this.mimeTypeIconTitle = mimeTypeIconTitle;
    }
}
