/*
 * Mutable holder for an integrated app permission request: the app name, operation and project
 * path string, each read by the permission check.
 */
package com.galroto.ctf.saturn.client.apps.permission.project;

public class IntegratedAppPermissionRequest {
    //App name
    private String mAppName;

    //Permission object name
    private String mOperation;

    //ProjectPath
    private String mProjectPath;

    /**
     * A null app name makes the permission check return false.
     */
    public String getAppName() {
        return mAppName;
    }

    public void setAppName(String appName) {
        mAppName = appName;
    }

    public String getOperation() {
        return mOperation;
    }

    public void setOperation(String operation) {
        mOperation = operation;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }

}
