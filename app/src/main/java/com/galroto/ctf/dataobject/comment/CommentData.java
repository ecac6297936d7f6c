/*
 * Serializable value object for one comment row. The constructor sets the identifying values, the
 * text and the creator. The three setters then let the description be replaced and record whether
 * it was cut and to what length.
 */
package com.galroto.ctf.dataobject.comment;

import java.io.Serializable;
import java.util.Date;

/**
 * One comment of an object, with its creator. The UI may shorten the description for display and
 * then marks the comment as curtailed.
 */
public class CommentData implements Serializable {

    /**
     * Must change if the fields change incompatibly, or older serialized copies may fail to read.
     */
    private static final long serialVersionUID = 1L;

    private String id;
    private String objectId;
    private String transactionId;
    private String description;
    private Date dateCreated;
    private String createdByUsername;
    private String createdByFullName;
    /**
     * True if the description was shortened to maxParsableTextSize characters.
     */
    private boolean curtailed;
    /**
     * 0 until setMaxParsableTextSize is called; the constructor does not set it.
     */
    private int maxParsableTextSize;

    /**
     * Leaves curtailed false and maxParsableTextSize 0. A comment built here reads as uncut until
     * the setters say otherwise.
     */
    public CommentData(String id, String objectId, String transactionId, String description, Date dateCreated, String createdByUsername, String createdByFullName) {
        this.id = id;
        this.objectId = objectId;
        this.transactionId = transactionId;
        this.description = description;
        this.dateCreated = dateCreated;
        this.createdByUsername = createdByUsername;
        this.createdByFullName = createdByFullName;
    }

    public String getId() {
        return id;
    }

    public String getObjectId() {
        return objectId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public String getDescription() {
        return description;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public String getCreatedByUsername() {
        return createdByUsername;
    }

    public String getCreatedByFullName() {
        return createdByFullName;
    }

    public boolean isCurtailed() {
        return curtailed;
    }

    public int getMaxParsableTextSize() {
        return maxParsableTextSize;
    }

    /**
     * Replaces the text but does not touch curtailed or maxParsableTextSize. For example, cutting
     * a 500-character description to 200 also needs setCurtailed(true) and
     * setMaxParsableTextSize(200).
     */
    public void setDescription(String description) {
        this.description = description;
    }

    /**
     * Independent of the description. Setting it true does not shorten the text, and nothing
     * resets it when the description changes.
     */
    public void setCurtailed(boolean curtailed) {
        this.curtailed = curtailed;
    }

    public void setMaxParsableTextSize(int maxParsableTextSize) {
        this.maxParsableTextSize = maxParsableTextSize;
    }
}
