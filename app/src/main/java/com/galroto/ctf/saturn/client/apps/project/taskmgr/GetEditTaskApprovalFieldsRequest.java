/*
 * Names the project for the permission checks and the approval field lookup, and the task whose
 * pending changes are read.
 */
package com.galroto.ctf.saturn.client.apps.project.taskmgr;

/**
 * Request class for GetEditTaskApprovalFields command
 * 
 */
public class GetEditTaskApprovalFieldsRequest {

    private String mProjectPath;
    private String mTaskId;
    
    public String getProjectPath() {
        return mProjectPath;
    }
    
    public void setProjectPath(String projectPath) {
        this.mProjectPath = projectPath;
    }

    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        this.mTaskId = taskId;
    }

}
