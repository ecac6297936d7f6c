package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;

/**
 * A row of a {@link FieldList}: a field of a folder.
 */
public class FieldRow extends CustomDataRow {

    private static final long serialVersionUID = 7141203342735778608L;

    private FieldKey mId;

    private String mName;

    private FolderKey mFolderId;

    private String mDisplayType;

    private int mDisplaySize;

    private int mDisplayLines;

    private FieldKey mParentFieldId;

    private boolean mIsRequired;

    private boolean mIsDisabled;

    private boolean mIsHiddenOnCreate;

    private String mPattern;

    private String mUserFilter;

    /**
     * @return the field
     */
    public FieldKey getId() {
        return mId;
    }

    /**
     * @param id the field
     */
    public void setId(FieldKey id) {
        mId = id;
    }

    /**
     * @return the name of the field
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the field
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the folder of the field
     */
    public FolderKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the folder of the field
     */
    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the display type name of the field
     */
    public String getDisplayType() {
        return mDisplayType;
    }

    /**
     * @param displayType the display type name of the field
     */
    public void setDisplayType(String displayType) {
        mDisplayType = displayType;
    }

    /**
     * @return the width of the field
     */
    public int getDisplaySize() {
        return mDisplaySize;
    }

    /**
     * @param displaySize the width of the field
     */
    public void setDisplaySize(int displaySize) {
        mDisplaySize = displaySize;
    }

    /**
     * @return the height of the field
     */
    public int getDisplayLines() {
        return mDisplayLines;
    }

    /**
     * @param displayLines the height of the field
     */
    public void setDisplayLines(int displayLines) {
        mDisplayLines = displayLines;
    }

    /**
     * @return the parent field, or null
     */
    public FieldKey getParentFieldId() {
        return mParentFieldId;
    }

    /**
     * @param parentFieldId the parent field, or null
     */
    public void setParentFieldId(FieldKey parentFieldId) {
        mParentFieldId = parentFieldId;
    }

    /**
     * @return true if the field needs a value
     */
    public boolean getIsRequired() {
        return mIsRequired;
    }

    /**
     * @param isRequired true if the field needs a value
     */
    public void setIsRequired(boolean isRequired) {
        mIsRequired = isRequired;
    }

    /**
     * @return true if the field is disabled
     */
    public boolean getIsDisabled() {
        return mIsDisabled;
    }

    /**
     * @param isDisabled true if the field is disabled
     */
    public void setIsDisabled(boolean isDisabled) {
        mIsDisabled = isDisabled;
    }

    /**
     * @return true if the field is hidden on create
     */
    public boolean getIsHiddenOnCreate() {
        return mIsHiddenOnCreate;
    }

    /**
     * @param isHiddenOnCreate true if the field is hidden on create
     */
    public void setIsHiddenOnCreate(boolean isHiddenOnCreate) {
        mIsHiddenOnCreate = isHiddenOnCreate;
    }

    /**
     * @return the pattern of a text field
     */
    public String getPattern() {
        return mPattern;
    }

    /**
     * @param pattern the pattern of a text field
     */
    public void setPattern(String pattern) {
        mPattern = pattern;
    }

    /**
     * @return the user filter of a user field
     */
    public String getUserFilter() {
        return mUserFilter;
    }

    /**
     * @param userFilter the user filter of a user field
     */
    public void setUserFilter(String userFilter) {
        mUserFilter = userFilter;
    }
}
