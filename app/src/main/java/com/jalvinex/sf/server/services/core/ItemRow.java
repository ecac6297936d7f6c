package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.ItemKey;

/**
 * A row of an {@link ItemList}: an item.
 */
public class ItemRow extends CustomDataRow {

    private static final long serialVersionUID = 885112407343482682L;

    private ItemKey mId;

    private String mTitle;

    private FolderKey mFolderId;

    private String mProjectPathString;

    private String mFolderPathString;

    /**
     * @return the item
     */
    public ItemKey getId() {
        return mId;
    }

    /**
     * @param id the item
     */
    public void setId(ItemKey id) {
        mId = id;
    }

    /**
     * @return the title
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return the folder of the item
     */
    public FolderKey getFolderId() {
        return mFolderId;
    }

    /**
     * @param folderId the folder of the item
     */
    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    /**
     * @return the path of the project of the item
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project of the item
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    /**
     * @return the path of the folder of the item
     */
    public String getFolderPathString() {
        return mFolderPathString;
    }

    /**
     * @param folderPathString the path of the folder of the item
     */
    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }
}
