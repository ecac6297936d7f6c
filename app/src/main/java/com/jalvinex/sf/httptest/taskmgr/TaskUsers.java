package com.jalvinex.sf.httptest.taskmgr;

import com.jalvinex.sf.httptest.sfmain.TestUsers;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Static helpers that give a project member task manager capabilities. Create methods return the
 * new username, while add methods grant a cluster to an existing user.
 */
public class TaskUsers {

    /**
     * Creates a user with tracker view permission in the project
     * @param projectPath the project path
     * @return the username of the created user
     */
    public static String createProjectMemberTrackerViewPermission(ProjectPath projectPath) {
        // Grants the tracker_view cluster, not a taskmgr one, even though it lives with the task
        // helpers.
        return TestUsers.createUserWithRole(projectPath, "tracker_view", "view");
    }
    
    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createViewUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "taskmgr_view", "view");
    }

    /**
     * assume the user has a global role as a registered user
     * @param projectPath
     * @param username
     */
    public static void addViewUser(ProjectPath projectPath, String username) {
        // Returns nothing; the caller supplies a username that already exists. The assumption
        // about a global registered-user role is not checked here.
        TestUsers.addUserWithRole(projectPath, "taskmgr_view", username);
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createEditUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "taskmgr_edit", "edit");
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createCreateUser(ProjectPath projectPath) {
        // The final argument is passed as written, the same as in the tracker create helper.
        return TestUsers.createUserWithRole(projectPath, "taskmgr_create", "creat");
    }

    /**
     * assume the user has a global role as a registered user
     * @param projectPath
     * @param username
     */
    public static void addCreateUser(ProjectPath projectPath, String username) {
        // Same rules as addViewUser, with the taskmgr_create cluster.
        TestUsers.addUserWithRole(projectPath, "taskmgr_create", username);
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createAdminUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "taskmgr_admin", "admin");
    }
    
    /**
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createDeleteUser(ProjectPath projectPath) {
       return TestUsers.createUserWithRole(projectPath, "taskmgr_delete", "delete");
   }
   
    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createViewGroupMember(ProjectPath projectPath, GroupKey groupId) {
        // Group variants take the group key and pass no final name argument.
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "taskmgr_view");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createEditGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "taskmgr_edit");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createCreateGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "taskmgr_create");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createAdminGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "taskmgr_admin");
    }

}
