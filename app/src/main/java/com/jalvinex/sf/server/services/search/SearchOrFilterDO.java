package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserKey;

/**
 * Data object of a saved search or filter of a folder (a tracker or the tracker application
 * folder): its name, its type ("search", "public_search" or "filter"), the user who saved it and
 * the field values it searches for.
 */
public class SearchOrFilterDO extends ObjectDO {

    private static final long serialVersionUID = -5301946813063812263L;

    private UserKey mUserId;
    private FolderKey mFolderId;
    private String mName;
    private String mSearchOrFilterType;
    private SearchOrFilterFieldMap mSearchOrFilterFields;

    /**
     * @return the id of the saved search or filter
     */
    @Override
    public SearchOrFilterKey getId() {
        return (SearchOrFilterKey) super.getId();
    }

    /**
     * @return the user who saved it
     */
    public UserKey getUserId() {
        return mUserId;
    }

    public void setUserId(UserKey userId) {
        mUserId = userId;
    }

    /**
     * @return the folder it belongs to
     */
    public FolderKey getFolderId() {
        return mFolderId;
    }

    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return "search", "public_search" or "filter"
     */
    public String getSearchOrFilterType() {
        return mSearchOrFilterType;
    }

    public void setSearchOrFilterType(String searchOrFilterType) {
        mSearchOrFilterType = searchOrFilterType;
    }

    /**
     * @return the field values searched for, by field name
     */
    public SearchOrFilterFieldMap getSearchOrFilterFields() {
        return mSearchOrFilterFields;
    }

    public void setSearchOrFilterFields(SearchOrFilterFieldMap searchOrFilterFields) {
        mSearchOrFilterFields = searchOrFilterFields;
    }
}
