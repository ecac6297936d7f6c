/*
 * Holds one saved search or filter as a plain bean: each setter stores its argument unchanged and
 * the matching getter returns it, with no checks, so every field is null until set.
 */
package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.UserKey;

/**
 * A saved search or filter in a {@link SearchOrFilterList}: its id, name and type, the folder it
 * belongs to and the user who saved it.
 */
public class SearchOrFilterRow extends DataRow {

    private static final long serialVersionUID = 6682066318770548021L;

    private SearchOrFilterKey mId;
    private String mName;
    /**
     * The folder key and its title are stored separately; setting one leaves the other as it was,
     * so both are set together to keep them matching.
     */
    private FolderKey mFolderId;
    private String mFolderTitle;
    /**
     * Held as a free string: setType stores any value without checking it against the documented
     * types.
     */
    private String mType;
    /**
     * Like the folder, the creator's key and username are set independently and are not kept in
     * step by this class.
     */
    private UserKey mCreatedByUserId;
    private String mCreatedByUsername;

    public SearchOrFilterKey getId() {
        return mId;
    }

    public void setId(SearchOrFilterKey id) {
        mId = id;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public FolderKey getFolderId() {
        return mFolderId;
    }

    public void setFolderId(FolderKey folderId) {
        mFolderId = folderId;
    }

    public String getFolderTitle() {
        return mFolderTitle;
    }

    public void setFolderTitle(String folderTitle) {
        mFolderTitle = folderTitle;
    }

    /**
     * @return "search", "public_search" or "filter"
     */
    public String getType() {
        return mType;
    }

    public void setType(String type) {
        mType = type;
    }

    public UserKey getCreatedByUserId() {
        return mCreatedByUserId;
    }

    public void setCreatedByUserId(UserKey createdByUserId) {
        mCreatedByUserId = createdByUserId;
    }

    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }
}
