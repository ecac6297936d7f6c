package com.galroto.ctf.saturn.client.apps.taskboard;

/**
 * Request object for getting details of Task
 */
public class GetTaskDetailsRequest {

    /**
     * Stored in Mercury format. ProjectPath.fromMercury converts it where a ProjectPath is needed.
     */
    private String mProjectPath;
    private String mTaskId;


    /**
     * Gets the path of the project for which we need the data, in Mercury format.
     * @return Mercury-style ProjectPath
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * Sets the Mercury-style ProjectPath for the request.
     * @param projectPath Mercury-style ProjectPath for the request
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }


    public String getTaskId() {
        return mTaskId;
    }

    public void setTaskId(String taskId) {
        mTaskId = taskId;
    }
}
