package com.jalvinex.sf.server.services.common;

import com.jalvinex.sf.server.services.core.EntityDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPreferenceKey;

/**
 * Data object of a saved column preference of a folder's list: the visible columns and the sort
 * columns and orders, named, for a user or as the folder's default.
 */
public class FolderPreferenceDO extends EntityDO {

    private static final long serialVersionUID = 7807475899301277806L;

    private FolderPreferenceKey mKey;

    private FolderKey mFolderKey;

    private String mName;

    private String mUserName;

    private String mVisibleColumns;

    private String mSortColumns;

    private String mSortOrders;

    private boolean mDefaultPreference;

    /**
     * @return the key of the preference
     */
    public FolderPreferenceKey getKey() {
        return mKey;
    }

    /**
     * @param key the key of the preference
     */
    public void setKey(FolderPreferenceKey key) {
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
