package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.FieldValueKey;

/**
 * Data object of a value of a select field: its text, the class of the value (e.g. the status
 * class of a status value), its position among the field's values and whether it is a default.
 * Two field value data objects are equal if their id and all their properties are.
 */
public class FieldValueDO extends ObjectDO {

    private static final long serialVersionUID = 4123789270090370254L;

    private String mValue;

    private String mValueClass;

    private int mDisplayOrder;

    private boolean mIsDefault;

    @Override
    public boolean equals(Object object) {
        if (this == object) {
            return true;
        }
        if (!(object instanceof FieldValueDO)) {
            return false;
        }
        FieldValueDO other = (FieldValueDO) object;
        return isEqual(getId(), other.getId()) && isEqual(mValue, other.mValue)
            && isEqual(mValueClass, other.mValueClass) && mDisplayOrder == other.mDisplayOrder
            && mIsDefault == other.mIsDefault;
    }

    @Override
    public int hashCode() {
        int hash = getId() == null ? 0 : getId().hashCode();
        return 31 * hash + (mValue == null ? 0 : mValue.hashCode());
    }

    private static boolean isEqual(Object value1, Object value2) {
        return value1 == null ? value2 == null : value1.equals(value2);
    }

    /**
     * @return the key of the value
     */
    @Override
    public FieldValueKey key() {
        return (FieldValueKey) getId();
    }

    /**
     * @return the text of the value
     */
    public String getValue() {
        return mValue;
    }

    /**
     * @param value the text of the value
     */
    public void setValue(String value) {
        mValue = value;
    }

    /**
     * @return the class of the value, e.g. "Open" or "Close" for a status
     */
    public String getValueClass() {
        return mValueClass;
    }

    /**
     * @param valueClass the class of the value, e.g. "Open" or "Close" for a status
     */
    public void setValueClass(String valueClass) {
        mValueClass = valueClass;
    }

    /**
     * @return the position of the value among the values of the field
     */
    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * @param displayOrder the position of the value among the values of the field
     */
    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }

    /**
     * @return true if the value is a default value of the field
     */
    public boolean getIsDefault() {
        return mIsDefault;
    }

    /**
     * @param isDefault true if the value is a default value of the field
     */
    public void setIsDefault(boolean isDefault) {
        mIsDefault = isDefault;
    }
}
