/*
 * Carries the project id and the wanted favorite state for the favorite command.
 */
package com.galroto.ctf.saturn.client.apps.project;

public class SetProjectAsFavoriteRequest {
    private String mProjectId;
    private boolean mStarred;
    
    public String getProjectId() {
        return mProjectId;
    }
    
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public boolean isStarred() {
        return mStarred;
    }

    /**
     * Sets the value read back by isStarred.
     */
    public void setProjectAsFavorite(boolean projectAsFavorite) {
        mStarred = projectAsFavorite;
    }
    
    
}
