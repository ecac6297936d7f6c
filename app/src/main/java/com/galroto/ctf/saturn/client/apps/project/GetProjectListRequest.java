package com.galroto.ctf.saturn.client.apps.project;

/**
 * Input for GetProjectList. The project path is used only for the permission check, and a null
 * filter means no title filtering.
 */
public class GetProjectListRequest {
    
    private String mProjectPath;
    
    private String mFilter;

    /**
     * @return the mProjectPath
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the mProjectPath to set
     */
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    /**
     * @return the mFilter
     */
    public String getFilter() {
        return mFilter;
    }

    /**
     * @param filter the mFilter to set
     */
    public void setFilter(String filter) {
        this.mFilter = filter;
    }
}
