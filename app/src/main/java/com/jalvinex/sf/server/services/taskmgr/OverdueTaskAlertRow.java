package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TaskKey;
import com.jalvinex.sf.server.types.UserKey;

/**
 * One row of an {@link OverdueTaskAlertList}: an overdue task and who is to be alerted about it by
 * the alert settings of its project.
 */
public class OverdueTaskAlertRow extends CustomDataRow {

    private static final long serialVersionUID = 285508093119489885L;

    private TaskKey mTaskId;

    private ProjectKey mProjectId;

    private UserKey mAssignedToId;

    private UserKey mCreatorId;

    private boolean mSendToRole;

    private String mRoleId;

    private boolean mSendToUsers;

    private String mUserIds;

    private boolean mSendToCreator;

    /**
     * @return the overdue task
     */
    public TaskKey getTaskId() {
        return mTaskId;
    }

    /**
     * @param taskId the overdue task
     */
    public void setTaskId(TaskKey taskId) {
        mTaskId = taskId;
    }

    /**
     * @return the project
     */
    public ProjectKey getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the project
     */
    public void setProjectId(ProjectKey projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the assignee
     */
    public UserKey getAssignedToId() {
        return mAssignedToId;
    }

    /**
     * @param assignedToId the assignee
     */
    public void setAssignedToId(UserKey assignedToId) {
        mAssignedToId = assignedToId;
    }

    /**
     * @return the creator
     */
    public UserKey getCreatorId() {
        return mCreatorId;
    }

    /**
     * @param creatorId the creator
     */
    public void setCreatorId(UserKey creatorId) {
        mCreatorId = creatorId;
    }

    /**
     * @return true if the users of the role are alerted
     */
    public boolean getSendToRole() {
        return mSendToRole;
    }

    /**
     * @param sendToRole true if the users of the role are alerted
     */
    public void setSendToRole(boolean sendToRole) {
        mSendToRole = sendToRole;
    }

    /**
     * @return the id of the role whose users are alerted
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * @param roleId the id of the role whose users are alerted
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    /**
     * @return true if the chosen users are alerted
     */
    public boolean getSendToUsers() {
        return mSendToUsers;
    }

    /**
     * @param sendToUsers true if the chosen users are alerted
     */
    public void setSendToUsers(boolean sendToUsers) {
        mSendToUsers = sendToUsers;
    }

    /**
     * @return the ids of the chosen users, separated by commas
     */
    public String getUserIds() {
        return mUserIds;
    }

    /**
     * @param userIds the ids of the chosen users, separated by commas
     */
    public void setUserIds(String userIds) {
        mUserIds = userIds;
    }

    /**
     * @return true if the creator is alerted
     */
    public boolean getSendToCreator() {
        return mSendToCreator;
    }

    /**
     * @param sendToCreator true if the creator is alerted
     */
    public void setSendToCreator(boolean sendToCreator) {
        mSendToCreator = sendToCreator;
    }
}
