/*
 * Carries the settings a test uses to create a tracker field definition: name, display width,
 * required flag, whether default values are created, a user filter and the display type. All of
 * them are exposed through plain getters and setters that do no checking.
 */
package com.jalvinex.sf.httptest.tracker;

import com.jalvinex.sf.server.services.field.FieldDisplayType;

/**
 * Sample POJO object representing the fields required for field definition creation
 *
 *
 */
public class FieldDefinition {

    private String mFieldName;
    private int mDisplayWidth;
    private boolean mIsRequired;
    private boolean mCreateDefaultValues;
    /**
     * This is the only field with a starting value. Both constructors leave it as "user_all" until
     * setUserFilter replaces it, because the five-argument constructor takes no filter.
     */
    private String mUserFilter = "user_all";
    private FieldDisplayType mFieldDisplayType;

    /**
     * Leaves the name and display type null, the width 0 and both flags false, so callers fill
     * them in through the setters.
     */
    public FieldDefinition() { }

    public FieldDefinition(String fieldName, int displayWidth, boolean isRequired,
                           boolean createDefaultValues, FieldDisplayType fieldDisplayType) {
            this.mFieldName = fieldName;
            this.mDisplayWidth = displayWidth;
            this.mIsRequired = isRequired;
            this.mCreateDefaultValues = createDefaultValues;
            this.mFieldDisplayType = fieldDisplayType;
    }

    public boolean isCreateDefaultValues() {
        return mCreateDefaultValues;
    }

    public void setCreateDefaultValues(boolean createDefaultValues) {
        this.mCreateDefaultValues = createDefaultValues;
    }

    public int getDisplayWidth() {
        return mDisplayWidth;
    }

    public void setDisplayWidth(int displayWidth) {
        this.mDisplayWidth = displayWidth;
    }

    public FieldDisplayType getFieldDisplayType() {
        return mFieldDisplayType;
    }

    public void setFieldDisplayType(FieldDisplayType fieldDisplayType) {
        this.mFieldDisplayType = fieldDisplayType;
    }

    public String getFieldName() {
        return mFieldName;
    }

    public void setFieldName(String fieldName) {
        this.mFieldName = fieldName;
    }

    public boolean isRequired() {
        return mIsRequired;
    }

    public void setRequired(boolean isRequired) {
        this.mIsRequired = isRequired;
    }

    public String getUserFilter() {
        return mUserFilter;
    }

    public void setUserFilter(String userFilter) {
        this.mUserFilter = userFilter;
    }
}
