package com.galroto.ctf.saturn.client.apps.main;

/**
 * Input for GetProjectIntegratedAppMenu. A null or empty project path yields no menu entries. When
 * visibleTools is true, linked applications not marked visible are left out.
 */
public class GetProjectIntegratedAppMenuRequest
{
    private String projectPath;
    private boolean visibleTools;

    /**
     * A Method to get the project path
     *
     * @return String value
     */
    public String getprojectPath()
    {
        return projectPath;
    }

    /**
     * A Method to set the project path
     *
     * @param projectPath - String value
     */
    public void setProjectPath(String projectPath)
    {
        this.projectPath = projectPath;
    }

    /**
     * A Method to set the visibleTools flag
     *
     * @param visibleTools - boolean
     */
    public void setVisibleTools(boolean visibleTools)
    {
        this.visibleTools = visibleTools;
    }

    /**
     * A Method to get the visibleTools flag
     *
     * @return boolean
     */
    public boolean getVisibleTools()
    {
        return visibleTools;
    }

}
