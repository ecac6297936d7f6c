/*
 * Holds the data for one extra required field that the project board lightbox renders, filled
 * through setters and read back through getters. It only stores what it is given: nothing is
 * validated, derived or copied, so each map or string is the same reference the caller passed in.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.jalvinex.sf.server.services.field.FieldDisplayType;

import java.util.Map;

/**
 * Used in ArtifactCardDetailTO for putting required field data to be rendered
 * on Lightbox
 *
 */
public class ArtifactEditorRequiredFieldsTO {

    private String mFieldID;
    private String mFieldValue;
    private String mName;
    private FieldDisplayType mDisplayType;
    /**
     * Starts at 0, and the flag below at false, until a setter runs; no other code in this class
     * changes them.
     */
    private int mDisplayLines;
    private boolean mHasErrors;
    private String mValidationPattern;
    private Map<String, String> mSelectOptions;
    private boolean mIsFlexField;
    /**
     * Stored as given; this class does not check that the named parent field exists.
     */
    private String mParentField;

    /**
     * @return the mFieldID
     */
    public String getFieldID() {
        return mFieldID;
    }

    /**
     * @param fieldID the mFieldID to set
     */
    public void setFieldID(String fieldID) {
        mFieldID = fieldID;
    }

    /**
     * @return the mFieldValue
     */
    public String getFieldValue() {
        return mFieldValue;
    }

    /**
     * @param fieldValue the mFieldValue to set
     */
    public void setFieldValue(String fieldValue) {
        mFieldValue = fieldValue;
    }

    /**
     * @return the mDisplayType
     */
    public FieldDisplayType getDisplayType() {
        return mDisplayType;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public void setDisplayType(FieldDisplayType mDisplayType) {
        this.mDisplayType = mDisplayType;
    }

    /**
     * The name lacks an is or get prefix, so JavaBeans introspection does not pair it with
     * setHasErrors as a hasErrors property; callers have to invoke it by name.
     */
    public boolean hasErrors() {
        return mHasErrors;
    }

    public void setHasErrors(boolean hasError) {
        this.mHasErrors = hasError;
    }

    public String getValidationPattern() {
        return mValidationPattern;
    }

    public void setValidationPattern(String mValidationPattern) {
        this.mValidationPattern = mValidationPattern;
    }

    public Map<String, String> getSelectOptions() {
        return mSelectOptions;
    }

    /**
     * Keeps the caller's map itself, so later changes to that map show through getSelectOptions.
     */
    public void setSelectOptions(Map<String, String> mSelectOptions) {
        this.mSelectOptions = mSelectOptions;
    }

    public int getDisplayLines() {
        return mDisplayLines;
    }

    public void setDisplayLines(int displayLines) {
        this.mDisplayLines = displayLines;
    }

    public boolean isFlexField() {
        return mIsFlexField;
    }

    public void setIsFlexField(boolean mIsFlexField) {
        this.mIsFlexField = mIsFlexField;
    }

    public String getParentField() {
        return mParentField;
    }

    public void setParentField(String fieldParent) {
        this.mParentField = fieldParent;
    }
}
