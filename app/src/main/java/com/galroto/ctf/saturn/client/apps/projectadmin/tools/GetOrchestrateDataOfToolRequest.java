/*
 * Plain request bean carrying a project path, a tool id and an orchestrate tool id; each setter
 * stores its argument as given, and each getter returns it unchanged with no checks.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

public class GetOrchestrateDataOfToolRequest
{
	private String mProjectPath;
	
	private String mToolId;
    
    private String mOrcToolId;
	
    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }

    public String getToolId()
    {
        return mToolId;
    }

    public void setToolId(String toolId)
    {
        mToolId = toolId;
    }

    public String getOrcToolId()
    {
        return mOrcToolId;
    }

    public void setOrcToolId(String orcToolId)
    {
        mOrcToolId = orcToolId;
    }

}
