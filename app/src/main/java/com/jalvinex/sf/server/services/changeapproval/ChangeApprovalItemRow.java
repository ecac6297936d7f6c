package com.jalvinex.sf.server.services.changeapproval;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ChangeTransactionKey;
import com.jalvinex.sf.server.types.ItemKey;

import java.util.Date;

/**
 * Row of a {@link ChangeApprovalItemList}: a pending change transaction of an item, with the
 * number of fields it changes.
 */
public class ChangeApprovalItemRow extends CustomDataRow {

    private static final long serialVersionUID = -3013063584618880296L;

    private ChangeTransactionKey mId;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mDateCreated;

    private String mProjectPathString;

    private String mProjectTitle;

    private String mFolderPathString;

    private String mFolderTitle;

    private ItemKey mItemId;

    private String mItemName;

    private String mTitle;

    private int mFieldsCount;

    /**
     * @return the change transaction
     */
    public ChangeTransactionKey getId() {
        return mId;
    }

    public void setId(ChangeTransactionKey id) {
        mId = id;
    }

    /**
     * @return the username of the user who asked for the changes
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return the full name of the user who asked for the changes
     */
    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    public Date getDateCreated() {
        return mDateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public String getFolderPathString() {
        return mFolderPathString;
    }

    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    public String getFolderTitle() {
        return mFolderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return the item the changes are for
     */
    public ItemKey getItemId() {
        return mItemId;
    }

    public void setItemId(ItemKey itemId) {
        mItemId = itemId;
    }

    public String getItemName() {
        return mItemName;
    }

    public void setItemName(String itemName) {
        mItemName = itemName;
    }

    /**
     * @return the title of the item
     */
    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the number of fields the transaction changes
     */
    public int getFieldsCount() {
        return mFieldsCount;
    }

    public void setFieldsCount(int fieldsCount) {
        mFieldsCount = fieldsCount;
    }
}
