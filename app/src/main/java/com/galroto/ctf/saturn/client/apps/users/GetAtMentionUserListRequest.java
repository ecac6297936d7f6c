/*
 * Carries the tracker's folder path string and the typed search text for an @mention user lookup.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetAtMentionUserListRequest {

    private String mFolderPath;
    private String mFilter;

    public String getFolderPath() {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath) {
        mFolderPath = folderPath;
    }

    public String getFilter() {
        return mFilter;
    }

    public void setFilter(String filter) {
        mFilter = filter;
    }

}
