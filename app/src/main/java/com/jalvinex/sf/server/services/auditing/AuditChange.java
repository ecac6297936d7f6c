package com.jalvinex.sf.server.services.auditing;

import java.io.Serializable;

/**
 * One changed property of an audited object: its name, the type of its values and the old and new
 * value as stored. The formatted values (the text shown for a value, e.g. a user's full name for
 * a username) and the flags telling that a referenced object no longer exists are given to the
 * full constructor; otherwise they are worked out by {@link AuditDataFormat} when first asked for.
 */
public class AuditChange implements Serializable {

    private static final long serialVersionUID = 4275089371266103342L;

    private final String mPropertyName;
    private final boolean mFlexField;
    private final AuditingPropertyType mPropertyType;
    private final String mOldValue;
    private final String mNewValue;

    private boolean mFormatted;
    private String mFormattedOldValue;
    private boolean mOldValueDeleted;
    private String mFormattedNewValue;
    private boolean mNewValueDeleted;

    /**
     * A change of a property that is not a flex field.
     *
     * @param propertyName the name of the property (names starting with "$" stand for actions,
     *        e.g. "$create")
     * @param propertyType the type of the values
     * @param oldValue the value before the change; may be null
     * @param newValue the value after the change; may be null
     */
    public AuditChange(String propertyName, AuditingPropertyType propertyType, String oldValue, String newValue) {
        this(propertyName, false, propertyType, oldValue, newValue);
    }

    /**
     * @param propertyName the name of the property
     * @param flexField true if the property is a flex field
     * @param propertyType the type of the values
     * @param oldValue the value before the change; may be null
     * @param newValue the value after the change; may be null
     */
    public AuditChange(String propertyName, boolean flexField, AuditingPropertyType propertyType, String oldValue,
                       String newValue) {
        mPropertyName = propertyName;
        mFlexField = flexField;
        mPropertyType = propertyType;
        mOldValue = oldValue;
        mNewValue = newValue;
    }

    /**
     * A change whose values are already formatted.
     *
     * @param propertyName the name of the property
     * @param flexField true if the property is a flex field
     * @param propertyType the type of the values
     * @param oldValue the value before the change
     * @param formattedOldValue the text shown for the old value
     * @param oldValueDeleted true if the object the old value refers to no longer exists
     * @param newValue the value after the change
     * @param formattedNewValue the text shown for the new value
     * @param newValueDeleted true if the object the new value refers to no longer exists
     */
    public AuditChange(String propertyName, boolean flexField, AuditingPropertyType propertyType, String oldValue,
                       String formattedOldValue, boolean oldValueDeleted, String newValue, String formattedNewValue,
                       boolean newValueDeleted) {
        this(propertyName, flexField, propertyType, oldValue, newValue);
        mFormattedOldValue = formattedOldValue;
        mOldValueDeleted = oldValueDeleted;
        mFormattedNewValue = formattedNewValue;
        mNewValueDeleted = newValueDeleted;
        mFormatted = true;
    }

    public String getPropertyName() {
        return mPropertyName;
    }

    public boolean isFlexField() {
        return mFlexField;
    }

    public AuditingPropertyType getPropertyType() {
        return mPropertyType;
    }

    public String getOldValue() {
        return mOldValue;
    }

    public String getNewValue() {
        return mNewValue;
    }

    /**
     * @return the text shown for the old value
     */
    public String getFormattedOldValue() {
        format();
        return mFormattedOldValue;
    }

    /**
     * @return true if the object the old value refers to no longer exists
     */
    public boolean isOldValueDeleted() {
        format();
        return mOldValueDeleted;
    }

    /**
     * @return the text shown for the new value
     */
    public String getFormattedNewValue() {
        format();
        return mFormattedNewValue;
    }

    /**
     * @return true if the object the new value refers to no longer exists
     */
    public boolean isNewValueDeleted() {
        format();
        return mNewValueDeleted;
    }

    /**
     * Works out the formatted values once, when they were not given.
     */
    private synchronized void format() {
        if (mFormatted) {
            return;
        }
        AuditDataFormat.FormattedData oldData = AuditDataFormat.getFormattedValue(mPropertyType, mOldValue);
        AuditDataFormat.FormattedData newData = AuditDataFormat.getFormattedValue(mPropertyType, mNewValue);
        mFormattedOldValue = oldData.getFormattedValue();
        mOldValueDeleted = oldData.isValueDeleted();
        mFormattedNewValue = newData.getFormattedValue();
        mNewValueDeleted = newData.isValueDeleted();
        mFormatted = true;
    }

    @Override
    public String toString() {
        return mPropertyName + " (" + mPropertyType + "): " + mOldValue + " -> " + mNewValue;
    }
}
