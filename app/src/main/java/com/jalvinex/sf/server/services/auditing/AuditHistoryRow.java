package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TransactionKey;

import java.util.Date;

/**
 * A changed property of an audit entry in an {@link AuditHistoryList}, with who made the change
 * and when. The service adds the objects the values refer to (users, attachments, association
 * targets) and, for the site audit log, the project of the object.
 */
public class AuditHistoryRow extends DataRow {

    private static final long serialVersionUID = -8733526430437012950L;

    private ObjectKey mObjectId;
    private TransactionKey mTransactionId;
    private String mOperation;
    private Integer mChangeStatus;
    private String mCreatedBy;
    private String mCreatorFullName;
    private Date mDateCreated;
    private String mPropertyName;
    private String mPropertyType;
    private String mOldValue;
    private String mNewValue;
    private boolean mFlexField;
    private Object[] mOldValueData;
    private Object[] mNewValueData;
    private ProjectKey mProjectKey;
    private String mProjectTitle;
    private String mProjectPathString;

    /**
     * @return the audited object
     */
    public ObjectKey getObjectId() {
        return mObjectId;
    }

    public void setObjectId(ObjectKey objectId) {
        mObjectId = objectId;
    }

    /**
     * @return the transaction the change was made in
     */
    public TransactionKey getTransactionId() {
        return mTransactionId;
    }

    public void setTransactionId(TransactionKey transactionId) {
        mTransactionId = transactionId;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    /**
     * @return the value of the {@link AuditChangeStatus} of the entry, or null if it was not
     *         selected
     */
    public Integer getChangeStatus() {
        return mChangeStatus;
    }

    public void setChangeStatus(Integer changeStatus) {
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

    public String getCreatorFullName() {
        return mCreatorFullName;
    }

    public void setCreatorFullName(String creatorFullName) {
        mCreatorFullName = creatorFullName;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public void setPropertyName(String propertyName) {
        mPropertyName = propertyName;
    }

    /**
     * @return the name of the {@link AuditingPropertyType} of the values
     */
    public String getPropertyType() {
        return mPropertyType;
    }

    public void setPropertyType(String propertyType) {
        mPropertyType = propertyType;
    }

    public String getOldValue() {
        return mOldValue;
    }

    public void setOldValue(String oldValue) {
        mOldValue = oldValue;
    }

    public String getNewValue() {
        return mNewValue;
    }

    public void setNewValue(String newValue) {
        mNewValue = newValue;
    }

    public boolean getFlexField() {
        return mFlexField;
    }

    public void setFlexField(boolean flexField) {
        mFlexField = flexField;
    }

    /**
     * @return the objects the old value refers to (users, attachments, titles), or null
     */
    public Object[] getOldValueData() {
        return mOldValueData;
    }

    public void setOldValueData(Object[] oldValueData) {
        mOldValueData = oldValueData;
    }

    /**
     * @return the objects the new value refers to (users, attachments, titles), or null
     */
    public Object[] getNewValueData() {
        return mNewValueData;
    }

    public void setNewValueData(Object[] newValueData) {
        mNewValueData = newValueData;
    }

    /**
     * @return the project of the audited object, or null if it is not known
     */
    public ProjectKey getProjectKey() {
        return mProjectKey;
    }

    public void setProjectKey(ProjectKey projectKey) {
        mProjectKey = projectKey;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }
}
