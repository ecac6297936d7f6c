package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.docman.DocumentFolderRow;

/**
 * a simple tree folder representation
 * 
 */
public class SimpleFolderTreeHelper {

    /**
     * parent's folder id
     * 
     */
    private String mParentId;

    private DocumentFolderRow mFolder;

    /**
     * Kept separately from the parent id. Nothing here keeps the two consistent.
     */
    private boolean mIsChild;

    private int mLevel;

    /**
     * Until set, both flags are false and the level is 0.
     */
    private boolean mIsTheLastChild = false;

    /**
     * @return Returns the mParentId.
     */
    public String getParentId() {
        return mParentId;
    }

    /**
     * @param parentId
     *            The mParentId to set.
     */
    public void setParentId(String parentId) {
        mParentId = parentId;
    }

    /**
     * @return Returns the mFolder.
     */
    public DocumentFolderRow getFolder() {
        return mFolder;
    }

    /**
     * @param folder
     *            The DocumentFolderRow Object
     */
    public void setFolder(DocumentFolderRow folder) {
        mFolder = folder;
    }

    /**
     * @return Returns the mIsChild.
     */
    public boolean isChild() {
        return mIsChild;
    }

    /**
     * @param isChild
     *            The mIsChild to set.
     */
    public void setIsChild(boolean isChild) {
        // Bean tools see isChild() as property "child" but this setter as "isChild", so the two do
        // not form a read/write pair.
        mIsChild = isChild;
    }

    /**
     * @return Returns the mLevel.
     */
    public int getLevel() {
        return mLevel;
    }

    /**
     * @param level
     *            The mLevel to set.
     */
    public void setLevel(int level) {
        mLevel = level;
    }

    /**
     * @return Returns the mIsTheLastChild.
     */
    public boolean isTheLastChild() {
        // Together with setTheLastChild this forms the bean property "theLastChild".
        return mIsTheLastChild;
    }

    /**
     * @param isTheLastChild
     *            The mIsTheLastChild to set.
     */
    public void setTheLastChild(boolean isTheLastChild) {
        mIsTheLastChild = isTheLastChild;
    }
}
