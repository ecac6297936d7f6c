/*
 * Holds the inputs of a user lookup: a project path, a user picker type, paging values, free
 * search text and a filter string, each kept as set with no checks.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetUsersRequest {

    private String mProjectPath;
    
    private String mUserPickerType;
    
    /**
     * Offset and limit are plain ints, so an unset value reads as 0.
     */
    private int mOffset;

    private int mLimit;

    private String mSearchText;

    /**
     * Unlike the other fields this one has no m prefix, but its accessors still follow the
     * getFilter and setFilter pattern.
     */
    private String filter;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
    
    public String getUserPickerType() {
        return mUserPickerType;
    }

    public void setUserPickerType(String userPickerType) {
        this.mUserPickerType = userPickerType;
    }
   

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        this.mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        this.mLimit = limit;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        this.mSearchText = searchText;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

}
