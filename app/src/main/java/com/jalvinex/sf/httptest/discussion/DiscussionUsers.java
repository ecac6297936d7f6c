/*
 * Static test helpers that set up users holding discussion permissions in a project. Each one
 * hands TestUsers a fixed discussion_* name. Single-user methods also pass a short label, and
 * group-member methods pass a GroupKey instead. Every method returns whatever String TestUsers
 * gives back.
 */
package com.jalvinex.sf.httptest.discussion;

import com.jalvinex.sf.httptest.sfmain.TestUsers;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectPath;

public class DiscussionUsers {

    public static String createViewUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "discussion_view", "view");
    }

    /**
     * Grants discussion_private_view but reuses the "view" label from createViewUser, so the two
     * helpers differ only in the permission name.
     */
    public static String createPrivateViewUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "discussion_private_view",
                "view");
    }

    /**
     * The label here is the short "part", not the full word.
     */
    public static String createParticipateUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "discussion_participate",
                "part");
    }

    public static String createAdminUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "discussion_admin",
                "admin");
    }

    public static String createDeleteUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "discussion_delete",
                "delete");
    }

    /**
     * Needs the target group as well as the project, and no label is passed, unlike the
     * single-user helpers above.
     */
    public static String createViewGroupMember(ProjectPath projectId,
                                               GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                "discussion_view");
    }

    public static String createParticipateGroupMember(ProjectPath projectId,
                                                      GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                "discussion_participate");
    }

    public static String createAdminGroupMember(ProjectPath projectId,
                                                GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                "discussion_admin");
    }
}
