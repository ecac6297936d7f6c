package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Date;

/**
 * An audit entry of an {@link AuditList}: an operation on an object in a transaction, by a user,
 * with the properties it changed.
 */
public class AuditRow extends DataRow {

    private static final long serialVersionUID = -3377961838914591658L;

    private GuidKey mId;
    private String mObjectId;
    private String mOperation;
    private String mTransactionId;
    private Date mDateCreated;
    private int mChangeStatus;
    private String mCreatedBy;
    private AuditChange[] mAuditingChanges = new AuditChange[0];

    /**
     * @return the id of the audit entry
     */
    public GuidKey getId() {
        return mId;
    }

    public void setId(GuidKey id) {
        mId = id;
    }

    /**
     * @return the guid of the audited object
     */
    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String objectId) {
        mObjectId = objectId;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(String transactionId) {
        mTransactionId = transactionId;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return the value of the {@link AuditChangeStatus} of the entry
     */
    public int getChangeStatus() {
        return mChangeStatus;
    }

    public void setChangeStatus(int changeStatus) {
        mChangeStatus = changeStatus;
    }

    /**
     * @return the username of the user who made the change
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
    }

    /**
     * @return the changed properties; empty if none were set
     */
    public AuditChange[] getAuditingChanges() {
        return mAuditingChanges;
    }

    public void setAuditingChanges(AuditChange[] auditingChanges) {
        mAuditingChanges = auditingChanges == null ? new AuditChange[0] : auditingChanges;
    }
}
