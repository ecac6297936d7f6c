package com.galroto.ctf.saturn.client.apps.users;

/**
 * All fields are null until set. When fieldName is teamsAssignedTo, folderId holds a team id;
 * otherwise it must resolve to a folder key. Empty searchText means no search is run.
 */
public class SearchUsersRequest {

    /** searched folder id */
    private String mFolderId;
    /** field name */
    private String mFieldName;
    /** searched text */
    private String mSearchText;
    
    /**
     * @return the folderId
     */
    public String getFolderId() {
        return mFolderId;
    }
    
    /**
     * @return the fieldName
     */
    public String getFieldName() {
        return mFieldName;
    }
    
    /**
     * @return the searchText
     */
    public String getSearchText() {
        return mSearchText;
    }
    
    /**
     * @param searchText the searchText to set
     */
    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }
    
    /**
     * @param folderId the folderId to set
     */
    public void setFolderId(String folderId) {
        mFolderId = folderId;
    }
    
    /**
     * @param fieldName the fieldName to set
     */
    public void setFieldName(String fieldName) {
        mFieldName = fieldName;
    }

}
