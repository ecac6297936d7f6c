/*
 * Carries the project path, the local tool id and the optional orchestrate tool id that DeleteTool
 * reads.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import javax.enterprise.context.Dependent;

@Dependent
public class DeleteToolRequest {
    private String projectPath;

    private String toolId;

    /**
     * Null means no orchestrate tool is linked, and DeleteTool then skips deactivation and mapping
     * removal.
     */
    private String orcToolId;

    public String getProjectPath() {
        return projectPath;
    }

    public void setProjectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getToolId() {
        return toolId;
    }

    public void setToolId(String toolId) {
        this.toolId = toolId;
    }

    public String getOrcToolId() {
        return orcToolId;
    }

    public void setOrcToolId(String orcToolId) {
        this.orcToolId = orcToolId;
    }
}
