/*
 * Carries the input of the build and test override command: the project path used for the
 * permission check and root folder lookup, plus the three values written as preferences.
 */
package com.galroto.ctf.saturn.client.apps.project;

/**
 * Request class for SetConfigureBuild command
 */
public class SetConfigureBuildTestRequest {

    private String mOverrideUrl;
    private String mOverrideUrlAppType;
    /**
     * Written as the string "true" or "false", and false when never set.
     */
    private boolean mSsoEditable;
    private String mProjectPath;

    public String getOverrideUrl() {
        return mOverrideUrl;
    }

    public void setOverrideUrl(String overrideUrl) {
        mOverrideUrl = overrideUrl;
    }

    public String getOverrideUrlAppType() {
        return mOverrideUrlAppType;
    }

    public void setOverrideUrlAppType(String overrideUrlAppType) {
        mOverrideUrlAppType = overrideUrlAppType;
    }

    public boolean isSsoEditable() {
        return mSsoEditable;
    }

    public void setSsoEditable(boolean ssoEditable) {
        mSsoEditable = ssoEditable;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }
}
