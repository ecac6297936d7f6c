/*
 * Holds one linked application as a row of LinkedApplicationList, with one property for each
 * column that LinkedApplicationList.getBaseQuery selects under the same name. Besides the plain
 * getters and setters, getPath combines the project path, the folder path and the item name into
 * an ItemPath, so all three fields should be set before it is called. The query members
 * "projectId" and "deleted" are used only to restrict the list and have no property here.
 */
package com.jalvinex.sf.server.services.linkedapplication;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.LinkedApplicationKey;
import com.jalvinex.sf.server.types.StoredFileKey;

/**
 * Row of a {@link LinkedApplicationList}: one linked application of a project.
 */
public class LinkedApplicationRow extends CustomDataRow {

    private static final long serialVersionUID = -7808219707522416716L;

    private LinkedApplicationKey mId;

    private String mName;

    private String mTitle;

    /**
     * Path of the project that holds the item, from the query member "projectPathString"; getPath
     * passes it as the first part of the ItemPath.
     */
    private String mProjectPathString;

    private String mFolderPathString;

    private String mApplicationUrl;

    private String mApplicationType;

    private String mTooltype;

    /**
     * Declared as an Integer rather than an int, so a row can carry no order at all; unboxing a
     * null value throws a NullPointerException.
     */
    private Integer mDisplayOrder;

    private boolean mVisible;

    /**
     * Filled from the icon file id column of the linked application table, under the query member
     * "iconKey".
     */
    private StoredFileKey mIconKey;

    public LinkedApplicationKey getId() {
        return mId;
    }

    public void setId(LinkedApplicationKey id) {
        mId = id;
    }

    /**
     * @return the name of the linked application's item
     */
    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getProjectPathString() {
        return mProjectPathString;
    }

    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
    }

    public String getFolderPathString() {
        return mFolderPathString;
    }

    public void setFolderPathString(String folderPathString) {
        mFolderPathString = folderPathString;
    }

    /**
     * @return the path of the linked application's item
     */
    public ItemPath getPath() {
        // Builds a new ItemPath from the stored strings on each call instead of caching one, so a
        // change made through a setter shows up on the next call.
        return new ItemPath(mProjectPathString, mFolderPathString, mName);
    }

    public String getApplicationUrl() {
        return mApplicationUrl;
    }

    public void setApplicationUrl(String applicationUrl) {
        mApplicationUrl = applicationUrl;
    }

    public String getApplicationType() {
        return mApplicationType;
    }

    public void setApplicationType(String applicationType) {
        mApplicationType = applicationType;
    }

    public String getTooltype() {
        return mTooltype;
    }

    public void setTooltype(String tooltype) {
        mTooltype = tooltype;
    }

    public Integer getDisplayOrder() {
        return mDisplayOrder;
    }

    public void setDisplayOrder(Integer displayOrder) {
        mDisplayOrder = displayOrder;
    }

    public boolean getVisible() {
        return mVisible;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    /**
     * @return the stored file of the application's icon, or null
     */
    public StoredFileKey getIconKey() {
        return mIconKey;
    }

    public void setIconKey(StoredFileKey iconKey) {
        mIconKey = iconKey;
    }
}
