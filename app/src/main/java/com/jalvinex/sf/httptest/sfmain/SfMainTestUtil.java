package com.jalvinex.sf.httptest.sfmain;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.common.util.LicenseType;
import com.jalvinex.sf.common.util.StoredMessageUtil;
import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Helpers of the HTTP tests that set up users, roles and groups through the services, with the
 * site administrator's session.
 */
public final class SfMainTestUtil {

    /** The event queues the server works through after a change. */
    private static final String[] EVENT_QUEUES = { "EventQueue", "Event2Queue", "SearchQueue" };

    /** The clusters of a role that may view all tools of a project. */
    private static final String[] VIEW_CLUSTERS = { "tracker_view", "taskmgr_view", "docman_view", "frs_view",
        "scm_view", "discussion_view", "wiki_view", "page_view" };

    /** Numbers the usernames made in this run. */
    private static final AtomicInteger smUserCounter = new AtomicInteger();

    private SfMainTestUtil() {
    }

    /**
     * Creates an active user with an ALM license, English locale and the tests' password (see
     * {@link HttpTestUtil#getPassword(String)}), who is not a member of any project.
     *
     * @param prefix the start of the username; the rest makes it unique
     * @return the new user
     */
    public static UserDO createUser(String prefix) {
        return createUser(prefix, Locale.ENGLISH, false);
    }

    /**
     * Creates a user as {@link #createUser(String)} does, with the given locale, a site
     * administrator if asked.
     */
    static UserDO createUser(String prefix, Locale locale, boolean superUser) {
        String username = newUsername(prefix);
        try {
            HttpTestUtil.getUserService().createUser(username, username + "@localhost", "Test " + username, locale,
                    TimeZone.getDefault(), UserStatus.ACTIVE, Arrays.asList(LicenseType.ALM), superUser, false,
                    HttpTestUtil.getPassword(username).toCharArray(), sessionKey());
            return getUserData(username);
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a user as {@link #createUser(String)} does and makes him a member of the project.
     *
     * @param projectPath the project
     * @param prefix the start of the username
     * @return the new user
     */
    public static UserDO createProjectMember(ProjectPath projectPath, String prefix) {
        UserDO user = createUser(prefix);
        addProjectMember(projectPath, user.getUsername());
        return user;
    }

    /**
     * Makes a user a member of a project.
     */
    static void addProjectMember(ProjectPath projectPath, String username) {
        try {
            ProjectKey projectKey = ServiceUtil.getCoreService().getProjectKey(projectPath, sessionKey());
            ServiceUtil.getCoreService().addProjectMember(projectKey, username, sessionKey());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * @param username a username
     * @return the user's data
     * @throws InvalidUsernameException if there is no such user
     */
    public static UserDO getUserData(String username) throws InvalidUsernameException {
        return HttpTestUtil.getUserService().getUserData(username, sessionKey());
    }

    /**
     * Adds a user to a role of a project.
     *
     * @throws InvalidUsernameException if there is no such user
     * @throws ObjectAlreadyExistsException if the user already holds the role there
     * @throws RoleNotFoundException if there is no such role
     */
    public static void addUserToRole(ProjectPath projectPath, String username, RoleKey roleKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, RoleNotFoundException {
        HttpTestUtil.getRBACService().addUser(username, roleKey, projectPath, sessionKey());
    }

    /**
     * Adds a group to a role of a project.
     *
     * @throws ObjectAlreadyExistsException if the group already holds the role there
     * @throws RoleNotFoundException if there is no such role
     */
    public static void addGroupToRole(GroupKey groupKey, RoleKey roleKey, ProjectPath projectPath)
            throws ObjectAlreadyExistsException, RoleNotFoundException {
        HttpTestUtil.getRBACService().addGroup(groupKey, roleKey, projectPath, sessionKey());
    }

    /**
     * Adds a user to a user group.
     */
    public static void addGroupMember(GroupKey groupKey, String username) {
        try {
            ServiceUtil.getGroupService().addGroupMember(groupKey, username, sessionKey());
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a role of the project that may view all its tools.
     *
     * @param projectPath the project
     * @return the new role
     */
    public static RoleDO createViewRole(ProjectPath projectPath) {
        try {
            RoleDO role = HttpTestUtil.getRBACService().createRole(HttpTestUtil.createInputString("Role: view"),
                    projectPath, HttpTestUtil.createInputString("Role description for: view"), sessionKey());
            for (String cluster : VIEW_CLUSTERS) {
                HttpTestUtil.getRBACService().addCluster(role.key(), cluster, Resource.WILDCARD, sessionKey());
            }
            return role;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a site-wide role holding one cluster.
     *
     * @param cluster the cluster
     * @param resource the resource the cluster is given on
     * @param prefix the start of the role title
     * @return the new role
     */
    public static RoleDO createSiteWideRoleWithResource(String cluster, Resource resource, String prefix) {
        try {
            RoleDO role = HttpTestUtil.getRBACService().createSiteWideRole(
                    HttpTestUtil.createInputString(prefix + " " + cluster),
                    HttpTestUtil.createInputString("Site-wide role for: " + cluster), sessionKey());
            HttpTestUtil.getRBACService().addCluster(role.key(), cluster, resource, sessionKey());
            return role;
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Gives a user a site-wide role.
     *
     * @throws InvalidUsernameException if there is no such user
     * @throws ObjectAlreadyExistsException if the user already holds the role
     * @throws RoleNotFoundException if there is no such role
     */
    public static void addUserToSiteWideRole(String username, RoleKey roleKey)
            throws InvalidUsernameException, ObjectAlreadyExistsException, RoleNotFoundException {
        addUserToRole(ProjectPath.ROOT_PROJECT_PATH, username, roleKey);
    }

    /**
     * Takes every role of a project (for the root project path: every site-wide role) from a user.
     */
    public static void clearUserRoles(ProjectPath projectPath, String username) {
        HttpTestUtil.getRBACService().removeUserFromAllRoles(username, projectPath, sessionKey());
    }

    /**
     * @return the site configuration of the server
     */
    public static ConfigurationDO getConfiguration() {
        return HttpTestUtil.getTestSupportService().getServerConfiguration();
    }

    /**
     * Waits until the server's event queues are empty, so the effects of the last changes are
     * done; each queue is waited for at most five minutes.
     */
    public static void waitForAllEmptyEventQueues() {
        for (String queue : EVENT_QUEUES) {
            if (!StoredMessageUtil.waitForEmptyEventQueue(queue)) {
                HttpTestUtil.log("Event queue " + queue + " did not empty");
            }
        }
    }

    private static UserSessionKey[] sessionKey() {
        return new UserSessionKey[] { HttpTestUtil.getSessionKey() };
    }

    /**
     * @return a valid, unique username: the prefix in lower case (letters and digits only, at most
     *         12) followed by a suffix unique to this run
     */
    private static String newUsername(String prefix) {
        String start = prefix.toLowerCase(Locale.ENGLISH).replaceAll("[^a-z0-9]", "");
        if (start.length() == 0 || !Character.isLetter(start.charAt(0))) {
            start = "u" + start;
        }
        if (start.length() > 12) {
            start = start.substring(0, 12);
        }
        return start + Long.toString(System.currentTimeMillis(), 36) + smUserCounter.incrementAndGet();
    }
}
