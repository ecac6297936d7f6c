/*
 * Carries a project path plus the three discussion settings that SaveDiscussionSettings stores as
 * preferences of that project's discussion folder.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

public class SaveDiscussionSettingRequest {

    private String mProjectPath;
    /**
     * Passed to setPreference exactly as given; the save path neither parses nor caps it, unlike
     * the read path, which caps to site limits.
     */
    private String mEmailMonitoring;
    private String mEmailPosting;
    private String mWebPosting;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

    public String getEmailMonitoring() {
        return mEmailMonitoring;    
    }

    public void setEmailMonitoring(String emailMonitoring) {
        mEmailMonitoring = emailMonitoring;
    }

    public String getEmailPosting() {
        return mEmailPosting;
    }

    public void setEmailPosting(String emailPosting) {
        mEmailPosting = emailPosting;
    }

    public String getWebPosting() {
        return mWebPosting;
    }

    public void setWebPosting(String webPosting) {
        mWebPosting = webPosting;
    }
}
