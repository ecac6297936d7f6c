/*
 * Holds the audit history of one object within one transaction: who made it, when, and the
 * operations, comments and attachments tied to it. The constructor takes the fields of a first
 * operation and wraps them in an AuditOperation, so a new instance starts with exactly one
 * operation sharing the history's date. Each AuditOperation in turn carries its own list of
 * AuditChangeData. All lists are handed out and replaced by reference, with no copying, so further
 * entries can be added through the live lists the getters return.
 */
package com.galroto.ctf.dataobject.auditing;

import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.dataobject.comment.CommentData;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class AuditHistoryData implements Serializable {
    private static final long serialVersionUID = 0L;

    /**
     * AuditOperation is a non-static inner class, so each instance keeps a hidden reference to its
     * enclosing AuditHistoryData; building one outside this class needs an outer instance
     * (history.new AuditOperation(...)), and serializing an operation also writes that enclosing
     * object.
     */
    public class AuditOperation implements Serializable {
        private static final long serialVersionUID = 0L;

        private String auditEntryId;
        private String operation;
        private Date dateCreated;
        private int changeStatus;
        /**
         * Starts empty rather than null, so callers can append to getAuditChanges() at once;
         * setAuditChanges can later replace it with any list, null included.
         */
        private List<AuditChangeData> auditChanges = new ArrayList<AuditChangeData>();

        public AuditOperation(String auditEntryId, String operation, Date dateCreated, int changeStatus) {
            this.auditEntryId = auditEntryId;
            this.operation = operation;
            this.dateCreated = dateCreated;
            this.changeStatus = changeStatus;
        }

        public String getAuditEntryId() {
            return auditEntryId;
        }

        public void setAuditEntryId(String auditEntryId) {
            this.auditEntryId = auditEntryId;
        }

        public String getOperation() {
            return operation;
        }

        public void setOperation(String operation) {
            this.operation = operation;
        }

        public Date getDateCreated() {
            return dateCreated;
        }

        public void setDateCreated(Date dateCreated) {
            this.dateCreated = dateCreated;
        }

        public int getChangeStatus() {
            return changeStatus;
        }

        public void setChangeStatus(int changeStatus) {
            this.changeStatus = changeStatus;
        }

        /**
         * Returns the stored list itself, so changes made by the caller show up in this operation
         * and in its toString output.
         */
        public List<AuditChangeData> getAuditChanges() {
            return auditChanges;
        }

        public void setAuditChanges(List<AuditChangeData> auditChanges) {
            this.auditChanges = auditChanges;
        }

        @Override
        public String toString() {
            return new StringBuilder().append("AuditOperation{").
                    append("auditEntryId='").append(auditEntryId).append('\'').
                    append(", operation='").append(operation).append('\'').
                    append(", dateCreated = ").append(dateCreated).
                    append(", changeStatus = ").append(changeStatus).
                    append(", auditChanges = ").append(auditChanges).
                    append('}').toString();
        }
    }

    private String objectId;
    private String transactionId;
    private String createdByUsername;
    private String createdByFullname;
    private Date dateCreated;
    /**
     * Never empty right after construction, because the constructor adds the first operation;
     * setOperations can still swap in an empty list or null.
     */
    private List<AuditOperation> operations = new ArrayList<AuditOperation>();
    private List<CommentData> comments = new ArrayList<CommentData>();
    private List<AttachmentData> attachments = new ArrayList<AttachmentData>();


    /**
     * auditEntryId, operation and changeStatus go only into the first AuditOperation, not into
     * fields of this object. dateCreated is stored on both the history and that operation, so the
     * two share one mutable Date and a change made to it through either is seen by both.
     */
    public AuditHistoryData(String objectId, String transactionId, String createdByUsername,
                            String createdByFullname, String auditEntryId, String operation,
                            Date dateCreated, int changeStatus) {
        this.objectId = objectId;
        this.transactionId = transactionId;
        this.createdByUsername = createdByUsername;
        this.createdByFullname = createdByFullname;
        this.dateCreated = dateCreated;
        operations.add(new AuditOperation(auditEntryId, operation, dateCreated, changeStatus));
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public String getCreatedByUsername() {
        return createdByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        this.createdByUsername = createdByUsername;
    }

    public String getCreatedByFullname() {
        return createdByFullname;
    }

    public void setCreatedByFullname(String createdByFullname) {
        this.createdByFullname = createdByFullname;
    }

    public List<AuditOperation> getOperations() {
        return operations;
    }

    public void setOperations(List<AuditOperation> operations) {
        this.operations = operations;
    }

    public Date getDateCreated() {
        return dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public List<CommentData> getComments() {
        return comments;
    }

    public void setComments(List<CommentData> comments) {
        this.comments = comments;
    }

    public List<AttachmentData> getAttachments() {
        return attachments;
    }

    public void setAttachments(List<AttachmentData> attachments) {
        this.attachments = attachments;
    }

    @Override
    public String toString() {
        // The nested lists print through their own toString, so each AuditOperation's auditChanges
        // appear inside the history's text, which can grow long for objects with many operations.
        return new StringBuilder().append("AuditHistoryData{").append("objectId='").append(objectId).append('\'').
                append(", transactionId='").append(transactionId).append('\'').
                append(", createdByUsername='").append(createdByUsername).append('\'').
                append(", createdByFullname='").append(createdByFullname).append('\'').
                append(", dateCreated = ").append(dateCreated).
                append(", operations = ").append(operations).
                append(", comments = ").append(comments).
                append(", attachments = ").append(attachments).
                append('}').toString();
    }
}
