package com.jalvinex.sf.httptest.scm;

import com.jalvinex.sf.httptest.sfmain.TestUsers;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Static helpers that create project members holding one scm cluster each. Every create method
 * returns the new username.
 */
public class ScmUsers {

    /**
     * Creates a user with view permissions for a repository.
     * @param projectPath the project to which to add the user
     * @return the username of the user
     */
    public static String createViewUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "scm_view", "view");
    }

    /**
     * Creates a user with commit permissions for a repository
     * @param projectPath the project to which to add the user
     * @return the username of the user
     */
    public static String createCommitUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "scm_commit", "commit");
    }

    /**
     * Creates a user with admin permissions for a repository
     * @param projectPath the project to which to add the user
     * @return the username of the user
     */
    public static String createAdminUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "scm_admin", "admin");
    }

    /**
     * Creates a user who is a member of a group with commit permissions
     * @param projectPath the project to which to add the user
     * @param groupId the group to which to add the user
     * @return the username of the user
     */
    public static String createCommitGroupMember(ProjectPath projectPath, GroupKey groupId) {
        // Takes the group key, and passes no final name argument the way the other helpers here
        // do.
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "scm_commit");
    }
}
