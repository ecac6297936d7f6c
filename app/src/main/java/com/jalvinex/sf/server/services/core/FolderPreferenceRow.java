package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPreferenceKey;

/**
 * A row of a {@link FolderPreferenceList}: a saved column preference of a folder.
 */
public class FolderPreferenceRow extends CustomDataRow {

    private static final long serialVersionUID = 4069411160883532821L;

    private FolderPreferenceKey mId;

    private FolderKey mFolderKey;

    private String mName;

    private String mUserName;

    private String mVisibleColumns;

    private String mSortColumns;

    private String mSortOrders;

    private boolean mDefaultPreference;

    /**
     * @return the preference
     */
    public FolderPreferenceKey getId() {
        return mId;
    }

    /**
     * @param id the preference
     */
    public void setId(FolderPreferenceKey id) {
        mId = id;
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
     * @return the name of the preference
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the preference
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the user who saved it
     */
    public String getUserName() {
        return mUserName;
    }

    /**
     * @param userName the user who saved it
     */
    public void setUserName(String userName) {
        mUserName = userName;
    }

    /**
     * @return the visible columns, comma separated
     */
    public String getVisibleColumns() {
        return mVisibleColumns;
    }

    /**
     * @param visibleColumns the visible columns, comma separated
     */
    public void setVisibleColumns(String visibleColumns) {
        mVisibleColumns = visibleColumns;
    }

    /**
     * @return the sort columns, comma separated
     */
    public String getSortColumns() {
        return mSortColumns;
    }

    /**
     * @param sortColumns the sort columns, comma separated
     */
    public void setSortColumns(String sortColumns) {
        mSortColumns = sortColumns;
    }

    /**
     * @return the sort orders, comma separated
     */
    public String getSortOrders() {
        return mSortOrders;
    }

    /**
     * @param sortOrders the sort orders, comma separated
     */
    public void setSortOrders(String sortOrders) {
        mSortOrders = sortOrders;
    }

    /**
     * @return true if it is the folder's default preference
     */
    public boolean getDefaultPreference() {
        return mDefaultPreference;
    }

    /**
     * @param defaultPreference true if it is the folder's default preference
     */
    public void setDefaultPreference(boolean defaultPreference) {
        mDefaultPreference = defaultPreference;
    }
}
