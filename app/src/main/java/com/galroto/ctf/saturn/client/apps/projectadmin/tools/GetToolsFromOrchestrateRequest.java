package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * The project path is expected in dotted form containing "projects.".
 */
public class GetToolsFromOrchestrateRequest {

    /**
     * @return the projectPath
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the projectPath to set
     */
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    private String mProjectPath;

}
