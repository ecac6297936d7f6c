/*
 * Carries the project path string that DiscussionSettingsCommand turns into a ProjectPath with
 * fromMercury.
 */
package com.galroto.ctf.saturn.client.apps.discussion;

public class DiscussionSettingRequest {

    private String mProjectPath;

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

}
