package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import java.util.List;

/**
 * The tools list is null when an anonymous caller is refused or the project is missing.
 */
public class GetProjectToolsResponse {

    private List<Tool> mToolsList;

    /**
     * Method to get the toolsList attribute
     * 
     * @return List<Tool>
     */
    public List<Tool> getToolsList() {
        return mToolsList;
    }

    /**
     * Method to set the toolsList attribute
     * 
     * @param toolsList value of field
     */
    public void setToolsList(List<Tool> toolsList) {
        this.mToolsList = toolsList;
    }

}
