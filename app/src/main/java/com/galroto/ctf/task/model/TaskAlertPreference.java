/*
 * Holds one project's overdue-task alert settings as a JPA entity on the task_alert_pref table. It
 * records whether alerts are sent, after how many days overdue, and whether they go to the
 * creator, to a role or to a list of users. The named query findByProject selects the preference
 * whose project column equals the :project parameter.
 */
package com.galroto.ctf.task.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;

@Entity
@NamedQuery(name = "TaskAlertPreference.findByProject",
query = "SELECT p FROM TaskAlertPreference p WHERE p.project = :project ")
@Table(name="task_alert_pref")

public class TaskAlertPreference implements Serializable {
    private static final long serialVersionUID = 1L;

    @Id
    private String id;
    @Column(name = "days_overdue")
    private int daysOverdue;
    /**
     * Stores only the project's id in project_id with no relationship mapping, so loading a
     * preference never loads the Project.
     */
    @Column(name = "project_id")
    private String project;
    @Column(name = "role_id")
    private String roleId;
    @Column(name = "send_alerts")
    private boolean sendAlerts;
    @Column(name = "send_to_creator")
    private boolean sendToCreator;
    @Column(name = "send_to_role")
    private boolean sendToRole;
    @Column(name = "send_to_users")
    private boolean sendToUsers;
    /**
     * All chosen users live in this one String column, while the repository's create receives a
     * UserKey array.
     */
    @Column(name = "user_ids")
    private String userIds;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public int getDaysOverdue() {
        return daysOverdue;
    }

    public void setDaysOverdue(int daysOverdue) {
        this.daysOverdue = daysOverdue;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getRoleId() {
        return  roleId;
    }

    public void setRoleId(String roleId) {
            this.roleId = roleId;
    }

    public boolean getSendAlerts() {
        return sendAlerts;
    }

    public void setSendAlerts(boolean sendAlerts) {
        this.sendAlerts = sendAlerts;
    }

    public boolean getSendToCreator() {
        return sendToCreator;
    }

    public void setSendToCreator(boolean sendToCreator) {
        this.sendToCreator = sendToCreator;
    }

    public boolean getSendToRole() {
        return sendToRole;
    }

    public void setSendToRole(boolean sendToRole) {
        this.sendToRole = sendToRole;
    }

    public boolean getSendToUsers() {
        return sendToUsers;
    }

    public void setSendToUsers(boolean sendToUsers) {
        this.sendToUsers = sendToUsers;
    }

    public String getUserIds() {
        return userIds;
    }

    public void setUserIds(String userIds) {
        this.userIds = userIds;
    }
}
