package com.jalvinex.sf.httptest.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

/**
 * Creates the users the HTTP tests run as. Each create method returns the new username; users
 * log in with {@link HttpTestUtil#getPassword(String)}. Permissions are given through new roles,
 * each holding one operation cluster (e.g. "tracker_view") on all resources.
 */
public final class TestUsers {

    /** The cluster of project administrators. */
    private static final String PROJECT_ADMIN_CLUSTER = "project_admin";

    /** The username of anonymous visitors. */
    private static final String ANONYMOUS_USERNAME = "guest";

    private TestUsers() {
    }

    /**
     * @return a new site administrator
     */
    public static String createSiteAdmin() {
        return SfMainTestUtil.createUser("sadmin", Locale.ENGLISH, true).getUsername();
    }

    /**
     * @param projectPath a project
     * @return a new site administrator who is also a member of the project
     */
    public static String createSiteAdmin(ProjectPath projectPath) {
        String username = createSiteAdmin();
        SfMainTestUtil.addProjectMember(projectPath, username);
        return username;
    }

    /**
     * @return a new user who administers every project through a site-wide role
     */
    public static String createSiteWideAdminUsers() {
        String username = createNonMemberUser();
        RoleDO role = SfMainTestUtil.createSiteWideRoleWithResource(PROJECT_ADMIN_CLUSTER, Resource.WILDCARD, "swa");
        try {
            SfMainTestUtil.addUserToSiteWideRole(username, role.key());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
        return username;
    }

    /**
     * @param projectPath a project
     * @return a new member who administers the project
     */
    public static String createProjectFounder(ProjectPath projectPath) {
        return createUserWithRole(projectPath, PROJECT_ADMIN_CLUSTER, "founder");
    }

    /**
     * @param projectPath a project
     * @return a new member of the project, with no role
     */
    public static String createProjectMember(ProjectPath projectPath) {
        return SfMainTestUtil.createProjectMember(projectPath, "member").getUsername();
    }

    /**
     * @return a new user who is a member of no project
     */
    public static String createNonMemberUser() {
        return SfMainTestUtil.createUser("nonmember").getUsername();
    }

    /**
     * @return the username of anonymous visitors; the tests do not log in as this user
     */
    public static String createAnonymousUser() {
        return ANONYMOUS_USERNAME;
    }

    /**
     * Creates a member of the project holding one cluster there, with English locale.
     *
     * @param projectPath the project
     * @param cluster the operation cluster, e.g. "tracker_view"
     * @param name the start of the username, e.g. "view"
     * @return the new username
     */
    public static String createUserWithRole(ProjectPath projectPath, String cluster, String name) {
        return createUserWithRole(projectPath, cluster, name, Locale.ENGLISH);
    }

    /**
     * Creates a member of the project holding one cluster there.
     *
     * @param projectPath the project
     * @param cluster the operation cluster, e.g. "tracker_view"
     * @param name the start of the username, e.g. "view"
     * @param locale the user's locale
     * @return the new username
     */
    public static String createUserWithRole(ProjectPath projectPath, String cluster, String name, Locale locale) {
        UserDO user = SfMainTestUtil.createUser(name, locale, false);
        SfMainTestUtil.addProjectMember(projectPath, user.getUsername());
        addUserWithRole(projectPath, cluster, user.getUsername());
        return user.getUsername();
    }

    /**
     * Gives an existing user one cluster in the project, through a new role.
     *
     * @param projectPath the project
     * @param cluster the operation cluster
     * @param username the user
     */
    public static void addUserWithRole(ProjectPath projectPath, String cluster, String username) {
        RoleDO role = createRoleWithCluster(projectPath, cluster);
        try {
            SfMainTestUtil.addUserToRole(projectPath, username, role.key());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a user who holds one cluster in the project only through a group: the user joins
     * the group, and the group gets a new role holding the cluster.
     *
     * @param projectPath the project
     * @param groupKey the group
     * @param cluster the operation cluster
     * @return the new username
     */
    public static String createGroupMemberWithRole(ProjectPath projectPath, GroupKey groupKey, String cluster) {
        String username = SfMainTestUtil.createUser("grp").getUsername();
        addGroupMemberWithRole(projectPath, groupKey, cluster, username);
        return username;
    }

    /**
     * Adds an existing user to a group and gives the group one cluster in the project, through a
     * new role.
     *
     * @param projectPath the project
     * @param groupKey the group
     * @param cluster the operation cluster
     * @param username the user
     */
    public static void addGroupMemberWithRole(ProjectPath projectPath, GroupKey groupKey, String cluster,
            String username) {
        SfMainTestUtil.addGroupMember(groupKey, username);
        RoleDO role = createRoleWithCluster(projectPath, cluster);
        try {
            SfMainTestUtil.addGroupToRole(groupKey, role.key(), projectPath);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @return a new role of the project holding the cluster on all resources
     */
    private static RoleDO createRoleWithCluster(ProjectPath projectPath, String cluster) {
        UserSessionKey[] sessionKey = new UserSessionKey[] { HttpTestUtil.getSessionKey() };
        try {
            RoleDO role = HttpTestUtil.getRBACService().createRole(HttpTestUtil.createInputString("Role: " + cluster),
                    projectPath, HttpTestUtil.createInputString("Role description for: " + cluster), sessionKey);
            HttpTestUtil.getRBACService().addCluster(role.key(), cluster, Resource.WILDCARD, sessionKey);
            return role;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }
}
