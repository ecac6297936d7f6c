package com.galroto.ctf.saturn.client.apps.project;

/**
 * ProjectDetail holds the id, name (title) and path of a project.
 */
public class ProjectDetail {

    /** project id */
    private String mProjectId;

    /** project name */
    private String mProjectName;

    /** project path */
    private String mProjectPath;

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getProjectName() {
        return mProjectName;
    }

    public void setProjectName(String projectName) {
        mProjectName = projectName;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }
}
