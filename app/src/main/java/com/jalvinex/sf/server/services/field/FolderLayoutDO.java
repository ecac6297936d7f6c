package com.jalvinex.sf.server.services.field;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.FieldKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderLayoutKey;

/**
 * One entry of the layout of a folder's fields: the position of a field (or of a part of the
 * page that is not a field, which has no field id) among the fields shown.
 */
public class FolderLayoutDO extends EntityDO {

    private static final long serialVersionUID = 2377538267222628418L;

    private FolderLayoutKey mKey;

    private FolderKey mFolderKey;

    private FieldKey mFieldId;

    private String mFieldName;

    private String mFieldLabel;

    private String mFieldType;

    private int mDisplayOrder;

    /**
     * @return the key of the entry
     */
    public FolderLayoutKey getKey() {
        return mKey;
    }

    /**
     * @param key the key of the entry
     */
    public void setKey(FolderLayoutKey key) {
        mKey = key;
    }

    /**
     * @return the folder
     */
    public FolderKey getFolderKey() {
        return mFolderKey;
    }

    /**
     * @param folderKey the folder
     */
    public void setFolderKey(FolderKey folderKey) {
        mFolderKey = folderKey;
    }

    /**
     * @return the field, or null for a part of the page that is not a field
     */
    public FieldKey getFieldId() {
        return mFieldId;
    }

    /**
     * @param fieldId the field, or null for a part of the page that is not a field
     */
    public void setFieldId(FieldKey fieldId) {
        mFieldId = fieldId;
    }

    /**
     * @return the name of the field
     */
    public String getFieldName() {
        return mFieldName;
    }

    /**
     * @param fieldName the name of the field
     */
    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

    /**
     * @return the label shown for the field
     */
    public String getFieldLabel() {
        return mFieldLabel;
    }

    /**
     * @param fieldLabel the label shown for the field
     */
    public void setFieldLabel(String fieldLabel) {
        mFieldLabel = fieldLabel;
    }

    /**
     * @return the kind of the field
     */
    public String getFieldType() {
        return mFieldType;
    }

    /**
     * @param fieldType the kind of the field
     */
    public void setFieldType(String fieldType) {
        mFieldType = fieldType;
    }

    /**
     * @return the position of the field in the layout
     */
    public int getDisplayOrder() {
        return mDisplayOrder;
    }

    /**
     * @param displayOrder the position of the field in the layout
     */
    public void setDisplayOrder(int displayOrder) {
        mDisplayOrder = displayOrder;
    }
}
