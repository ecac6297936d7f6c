/*
 * Plain holder for the four inputs GetChildFieldValues.execute reads: projectPath and taskId
 * select the task, childId the dependent field, parentId the guid of a parent field value.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

public class GetChildFieldValuesRequest {

    private String mProjectPath;
    private String mTaskId;
    private String mChildId;
    private String mParentId;

    public String getProjectPath() {
	return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
	mProjectPath = projectPath;
    }

    public String getTaskId() {
	return mTaskId;
    }

    public void setTaskId(String taskId) {
	mTaskId = taskId;
    }

    public String getChildId() {
	return mChildId;
    }

    public void setChildId(String childId) {
	mChildId = childId;
    }

    public String getParentId() {
	return mParentId;
    }

    public void setParentId(String parentId) {
	mParentId = parentId;
    }

}
