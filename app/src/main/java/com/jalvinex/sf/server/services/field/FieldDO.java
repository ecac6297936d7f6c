package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserKey;

import java.util.List;

/**
 * Data object of a field of a folder (a tracker, a document folder ...): a standard field, or a
 * flexible field kept in one of the folder's value columns (its member name), with its display
 * type, its flags, its values (for select fields) and its default values.
 */
public class FieldDO extends ObjectDO {

    private static final long serialVersionUID = 6692509808166548766L;

    private String mName;

    private String mMemberName;

    private FieldDisplayType mFieldDisplayType;

    private String mValueType;

    private FolderKey mFolderId;

    private FolderPath mFolderPath;

    private boolean mIsRequired;

    private boolean mIsDisabled;

    private boolean mIsHiddenOnCreate;

    private boolean mDeleted;

    private int mDisplaySize;

    private int mDisplayLines;

    private String mPattern;

    private String mDefaultTextValue;

    private String mHelpText;

    private String mUserFilter;

    private List<String> mFieldRoleFilters;

    private UserKey[] mDefaultUserKeys;

    private FieldValueDO[] mFieldValues;

    private FieldDO mParentField;


    /**
     * @return the key of the field
     */
    @Override
    public FieldKey getId() {
        return (FieldKey) super.getId();
    }
    /**
     * @return the key of the field
     */
    @Override
    public FieldKey key() {
        return getId();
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
     * @return the column of a flexible field; null for a standard field
     */
    public String getMemberName() {
        return mMemberName;
    }

    /**
     * @param memberName the column of a flexible field; null for a standard field
     */
    public void setMemberName(String memberName) {
        mMemberName = memberName;
    }

    /**
     * @return how the field is shown and what values it takes
     */
    public FieldDisplayType getFieldDisplayType() {
        return mFieldDisplayType;
    }

    /**
     * @param fieldDisplayType how the field is shown and what values it takes
     */
    public void setFieldDisplayType(FieldDisplayType fieldDisplayType) {
        mFieldDisplayType = fieldDisplayType;
    }

    /**
     * @return the type of the field's values
     */
    public String getValueType() {
        return mValueType;
    }

    /**
     * @param valueType the type of the field's values
     */
    public void setValueType(String valueType) {
        mValueType = valueType;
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
     * @return the path of the folder of the field
     */
    public FolderPath getFolderPath() {
        return mFolderPath;
    }

    /**
     * @param folderPath the path of the folder of the field
     */
    public void setFolderPath(FolderPath folderPath) {
        mFolderPath = folderPath;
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
     * @return true if the field is not shown when an item is created
     */
    public boolean getIsHiddenOnCreate() {
        return mIsHiddenOnCreate;
    }

    /**
     * @param isHiddenOnCreate true if the field is not shown when an item is created
     */
    public void setIsHiddenOnCreate(boolean isHiddenOnCreate) {
        mIsHiddenOnCreate = isHiddenOnCreate;
    }

    /**
     * @return true if the field is deleted
     */
    public boolean getDeleted() {
        return mDeleted;
    }

    /**
     * @param deleted true if the field is deleted
     */
    public void setDeleted(boolean deleted) {
        mDeleted = deleted;
    }

    /**
     * @return the width of the field, in characters
     */
    public int getDisplaySize() {
        return mDisplaySize;
    }

    /**
     * @param displaySize the width of the field, in characters
     */
    public void setDisplaySize(int displaySize) {
        mDisplaySize = displaySize;
    }

    /**
     * @return the height of the field, in lines
     */
    public int getDisplayLines() {
        return mDisplayLines;
    }

    /**
     * @param displayLines the height of the field, in lines
     */
    public void setDisplayLines(int displayLines) {
        mDisplayLines = displayLines;
    }

    /**
     * @return the regular expression a text value must match, or null
     */
    public String getPattern() {
        return mPattern;
    }

    /**
     * @param pattern the regular expression a text value must match, or null
     */
    public void setPattern(String pattern) {
        mPattern = pattern;
    }

    /**
     * @return the default value of a text field
     */
    public String getDefaultTextValue() {
        return mDefaultTextValue;
    }

    /**
     * @param defaultTextValue the default value of a text field
     */
    public void setDefaultTextValue(String defaultTextValue) {
        mDefaultTextValue = defaultTextValue;
    }

    /**
     * @return the help text of the field
     */
    public String getHelpText() {
        return mHelpText;
    }

    /**
     * @param helpText the help text of the field
     */
    public void setHelpText(String helpText) {
        mHelpText = helpText;
    }

    /**
     * @return which users a user field offers
     */
    public String getUserFilter() {
        return mUserFilter;
    }

    /**
     * @param userFilter which users a user field offers
     */
    public void setUserFilter(String userFilter) {
        mUserFilter = userFilter;
    }

    /**
     * @return the roles whose users a user field offers
     */
    public List<String> getFieldRoleFilters() {
        return mFieldRoleFilters;
    }

    /**
     * @param fieldRoleFilters the roles whose users a user field offers
     */
    public void setFieldRoleFilters(List<String> fieldRoleFilters) {
        mFieldRoleFilters = fieldRoleFilters;
    }

    /**
     * @return the default users of a user field; none for a field without default users
     */
    public UserKey[] getDefaultUserKeys() {
        return mDefaultUserKeys == null ? new UserKey[0] : mDefaultUserKeys;
    }

    /**
     * @param defaultUserKeys the default users of a user field
     */
    public void setDefaultUserKeys(UserKey[] defaultUserKeys) {
        mDefaultUserKeys = defaultUserKeys;
    }

    /**
     * @return the values of a select field; none for a field without values (a text or date field)
     */
    public FieldValueDO[] getFieldValues() {
        return mFieldValues == null ? new FieldValueDO[0] : mFieldValues;
    }

    /**
     * @param fieldValues the values of a select field
     */
    public void setFieldValues(FieldValueDO[] fieldValues) {
        mFieldValues = fieldValues;
    }

    /**
     * @return the parent field whose value selects the values of this field, or null
     */
    public FieldDO getParentField() {
        return mParentField;
    }

    /**
     * @param parentField the parent field whose value selects the values of this field, or null
     */
    public void setParentField(FieldDO parentField) {
        mParentField = parentField;
    }
}
