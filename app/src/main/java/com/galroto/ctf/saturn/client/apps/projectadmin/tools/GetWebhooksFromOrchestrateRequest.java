package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

/**
 * Input for GetWebhooksFromOrchestrate; the path must keep its "projects." prefix because the
 * command splits on it.
 */
public class GetWebhooksFromOrchestrateRequest {
	
    /**
     * The project path (raw UI path, not mercury path, i.e. including project. prefix) 
     */
    private String mProjectPath;

    /**
     * Gets the project path (raw UI path, not mercury path, i.e. including project. prefix)
     * @return project path
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * Sets the project path (raw UI path, not mercury path, i.e. including project. prefix)
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }
}
