package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

/**
 * Input for GetProjectTools. A null or empty tool-type list returns every type.
 */
public class GetProjectToolsRequest {

    private String mProjectPath;

    /**
     * Recognised values are "iaf", "linkedapp" and "EventQ".
     */
    private List<String> mtoolTypes;

    /**
     * Method to get the projectPath attribute
     * 
     * @return String
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * Method to set the projectPath attribute
     * 
     * @param projectPath value of field
     */
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }
    
    public List<String> getToolTypes() {
        return mtoolTypes;
    }

    public void setToolTypes(List<String> toolTypes) {
        this.mtoolTypes = toolTypes;
    }

}
