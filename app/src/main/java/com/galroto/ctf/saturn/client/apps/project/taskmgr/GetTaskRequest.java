/*
 * Input for GetTask. The project path drives the permission checks, and the folder path and task
 * id are joined with a slash into the item path. The task id also names the object whose editors
 * are listed.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

public class GetTaskRequest
{
    private String mProjectPath;
    private String mFolderPath;
    private String mTaskId;

    public String getProjectPath()
    {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath)
    {
        mProjectPath = projectPath;
    }

    public String getFolderPath()
    {
        return mFolderPath;
    }

    public void setFolderPath(String folderPath)
    {
        mFolderPath = folderPath;
    }

    public String getTaskId()
    {
        return mTaskId;
    }

    public void setTaskId(String taskId)
    {
        mTaskId = taskId;
    }
}
