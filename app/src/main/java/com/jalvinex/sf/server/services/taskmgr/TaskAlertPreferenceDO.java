package com.jalvinex.sf.server.services.taskmgr;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;

/**
 * The overdue task alert settings of a project: whether alerts are sent, after how many days a task
 * is overdue, and who gets them (the assignee always; also the users of a role, chosen users and
 * the creator of the task).
 */
public class TaskAlertPreferenceDO extends ObjectDO {

    private static final long serialVersionUID = 3464169717921380197L;

    private ProjectPath mProjectPath;

    private boolean mSendAlerts;

    private int mDaysOverdue;

    private boolean mSendToRole;

    private RoleKey mRoleId;

    private boolean mSendToUsers;

    private UserKey[] mUserIds;

    private boolean mSendToCreator;

    /**
     * @return the project
     */
    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the project
     */
    public void setProjectPath(ProjectPath projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return true if alerts are sent
     */
    public boolean getSendAlerts() {
        return mSendAlerts;
    }

    /**
     * @param sendAlerts true if alerts are sent
     */
    public void setSendAlerts(boolean sendAlerts) {
        mSendAlerts = sendAlerts;
    }

    /**
     * @return the number of days after its end date that a task is overdue
     */
    public int getDaysOverdue() {
        return mDaysOverdue;
    }

    /**
     * @param daysOverdue the number of days after its end date that a task is overdue
     */
    public void setDaysOverdue(int daysOverdue) {
        mDaysOverdue = daysOverdue;
    }

    /**
     * @return true if the users of the role get the alerts
     */
    public boolean getSendToRole() {
        return mSendToRole;
    }

    /**
     * @param sendToRole true if the users of the role get the alerts
     */
    public void setSendToRole(boolean sendToRole) {
        mSendToRole = sendToRole;
    }

    /**
     * @return the role whose users get the alerts, null if none
     */
    public RoleKey getRoleId() {
        return mRoleId;
    }

    /**
     * @param roleId the role whose users get the alerts, null if none
     */
    public void setRoleId(RoleKey roleId) {
        mRoleId = roleId;
    }

    /**
     * @return true if the chosen users get the alerts
     */
    public boolean getSendToUsers() {
        return mSendToUsers;
    }

    /**
     * @param sendToUsers true if the chosen users get the alerts
     */
    public void setSendToUsers(boolean sendToUsers) {
        mSendToUsers = sendToUsers;
    }

    /**
     * @return the chosen users, null if none
     */
    public UserKey[] getUserIds() {
        return mUserIds;
    }

    /**
     * @param userIds the chosen users, null if none
     */
    public void setUserIds(UserKey[] userIds) {
        mUserIds = userIds;
    }

    /**
     * @return true if the creator of the task gets the alerts
     */
    public boolean getSendToCreator() {
        return mSendToCreator;
    }

    /**
     * @param sendToCreator true if the creator of the task gets the alerts
     */
    public void setSendToCreator(boolean sendToCreator) {
        mSendToCreator = sendToCreator;
    }
}
