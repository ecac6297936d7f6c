package com.jalvinex.sf.server.services.auditing;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.GuidKey;

/**
 * A changed property of an audit entry, in an {@link AuditChangeList}.
 */
public class AuditChangeRow extends DataRow {

    private static final long serialVersionUID = 5962604880733525917L;

    private GuidKey mId;
    private GuidKey mAuditEntryId;
    private String mPropertyName;
    private String mPropertyType;
    private String mOldValue;
    private String mNewValue;
    private Boolean mFlexField;

    public GuidKey getId() {
        return mId;
    }

    public void setId(GuidKey id) {
        mId = id;
    }

    /**
     * @return the id of the audit entry the change belongs to
     */
    public GuidKey getAuditEntryId() {
        return mAuditEntryId;
    }

    public void setAuditEntryId(GuidKey auditEntryId) {
        mAuditEntryId = auditEntryId;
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

    /**
     * @return true if the property is a flex field
     */
    public Boolean getFlexField() {
        return mFlexField;
    }

    public void setFlexField(Boolean flexField) {
        mFlexField = flexField;
    }
}
