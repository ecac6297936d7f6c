/*
 * Input of GetLinkedApplicationData: the project path used for the permission check and the tool
 * ID that keys the linked-application lookup.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetLinkedApplicationDataRequest {

    private String projectPath;
    private String toolID;

    public String getProjectPath() {
        return projectPath;
    }

    public void setPeojectPath(String projectPath) {
        this.projectPath = projectPath;
    }

    public String getToolID() {
        return toolID;
    }

    public void setToolID(String toolID) {
        this.toolID = toolID;
    }


}
