package com.galroto.ctf.saturn.client.apps.users;

/**
 * Request for one page of the members of a project, optionally narrowed by full name. The
 * offset is a 1-based page number and the limit the page size.
 */
public class ListUsersRequest {

    private String mProjectPath;

    private String mSearchText;

    private int mOffset;

    private int mLimit;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getSearchText() {
        return mSearchText;
    }

    public void setSearchText(String searchText) {
        mSearchText = searchText;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }
}
