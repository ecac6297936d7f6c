package com.jalvinex.sf.httptest.wiki;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.jalvinex.sf.common.access.NoSuchOperationClusterException;
import com.jalvinex.sf.httptest.HttpTestUtil;
import com.jalvinex.sf.httptest.sfmain.SfMainTestUtil;
import com.jalvinex.sf.httptest.sfmain.TestUsers;
import com.jalvinex.sf.server.services.access.rbac.InvalidResourceException;
import com.jalvinex.sf.server.services.access.rbac.Resource;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

/**
 * Utility class for creating and adding users for the wiki.
 */
public class WikiUsers {
    /**
     * Creates a user with permission to view wiki pages on the specified project.
     * 
     * @param projectPath the path of the project
     * @return the username of the created user
     */
    public static String createViewUser(ProjectPath projectPath) {
        // The one-argument form fixes the locale to English. Callers that need other user data
        // pass their own Locale to the overload below.
        return createViewUser(projectPath, new Locale("en"));
    }

    /**
     * Creates a user with permission to view wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @param locale locale to use for user data
     * @return username of new user
     */
    public static String createViewUser(ProjectPath projectPath, Locale locale) {
        // The role ids used by these helpers ("wiki_view", "wiki_create", "wiki_admin",
        // "wiki_delete") are the same strings that createAdminAndDeleteWikiUser adds as operation
        // cluster ids.
        return TestUsers.createUserWithRole(projectPath, "wiki_view", "view", locale);
    }

    /**
     * Adds the specified user to the "wiki_view" role on the specified project to give him permission to view wiki
     * pages.
     * 
     * @param projectPath path of project
     * @param existingUsername username of user to give permission
     */
    public static void addViewUser(ProjectPath projectPath, String existingUsername) {
        // Grants the role to a user who already exists rather than creating one.
        TestUsers.addUserWithRole(projectPath, "wiki_view", existingUsername);
    }

    /**
     * Creates a user with permission to create wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @return username of new user
     */
    public static String createCreateUser(ProjectPath projectPath) {
        // No locale is passed here, unlike createViewUser(ProjectPath, Locale). The third argument
        // differs per helper and is passed as it stands.
        return TestUsers.createUserWithRole(projectPath, "wiki_create", "creat");
    }

    /**
     * Adds the specified user to the "wiki_create" role on the specified project to give permission to create wiki
     * pages.
     * 
     * @param projectPath path of project
     * @param existingUsername username of user to give permission
     */
    public static void addCreateUser(ProjectPath projectPath, String existingUsername) {
        TestUsers.addUserWithRole(projectPath, "wiki_create", existingUsername);
    }

    /**
     * Creates a user with permission to administer wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @return username of new user
     */
    public static String createAdminUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "wiki_admin", "wikiadm");
    }

    /**
     * Creates a user with permission to delete wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @return username of new user
     */
    public static String createDeleteUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "wiki_delete", "wikidel");
    }

    /**
     * Creates a member of the specified group with permission to view wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @return username of new user
     */
    public static String createViewGroupMember(ProjectPath projectPath, GroupKey groupId) {
        // The group variants take no third string argument. The group key decides which group the
        // new user joins.
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "wiki_view");
    }

    /**
     * Adds an existing user to the specified group with permission to view wiki pages.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @param existingUsername username of user to add to group
     */
    public static void addViewGroupMember(ProjectPath projectPath, GroupKey groupId, String existingUsername) {
        // Works like the create variant above, but for a user who already exists.
        TestUsers.addGroupMemberWithRole(projectPath, groupId, "wiki_view", existingUsername);
    }

    /**
     * Creates a member of the specified group with permission to create wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @return username of new user
     */
    public static String createCreateGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "wiki_create");
    }

    /**
     * Adds an existing user to the specified group with permission to create wiki pages.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @param existingUsername username of user to add to group
     */
    public static void addCreateGroupMember(ProjectPath projectPath, GroupKey groupId, String existingUsername) {
        TestUsers.addGroupMemberWithRole(projectPath, groupId, "wiki_create", existingUsername);
    }

    /**
     * Creates a user with permission to administer and delete wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @return username of new user
     */
    public static String createAdminAndDeleteWikiUser(ProjectPath projectPath) {
        // Unlike the single-permission helpers, this builds its own project role so that one user
        // holds both the wiki_admin and wiki_delete clusters through that single role.
        try {
            // The member is created before the role exists. If a later step throws, the user stays
            // in the project without the role, because nothing here removes it.
            UserDO newUser = SfMainTestUtil.createProjectMember(projectPath, "WikOTv");
            // Get the session key
            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();
            // Get the RBAC service.
            RBACService rbacService = HttpTestUtil.getRBACService();
            // Create a role in the project.
            RoleDO role = rbacService.createRole(HttpTestUtil.createInputString("Role: Wiki admin and delete "),
                    projectPath, HttpTestUtil.createInputString("Role description for: Wiki admin and delete"),
                    sessionKey);

            // Add the wikiadmin entry
            String operationClusterdId = "wiki_admin";
            // The cluster is granted on the wildcard resource rather than on a single named
            // resource. The second cluster below uses the same resource id.
            Resource resourceId = Resource.WILDCARD;
            rbacService.addCluster(role.key(), operationClusterdId, resourceId, sessionKey);

            // Add the wikidelete entry
            operationClusterdId = "wiki_delete";
            resourceId = Resource.WILDCARD;
            rbacService.addCluster(role.key(), operationClusterdId, resourceId, sessionKey);

            // Add the user to the role
            SfMainTestUtil.addUserToRole(projectPath, newUser.getUsername(), role.key());
            return newUser.getUsername();
        } catch (ObjectAlreadyExistsException e) {
            // Every checked failure is wrapped in SfSystemException, which this method does not
            // declare, so test callers need no throws clause and any setup error ends the test.
            throw new SfSystemException(e);
        } catch (InvalidResourceException e) {
            throw new SfSystemException(e);
        } catch (RoleNotFoundException e) {
            throw new SfSystemException(e);
        } catch (NoSuchOperationClusterException e) {
            throw new SfSystemException(e);
        } catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Creates a member of the specified group with permission to administer wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @return username of new user
     */
    public static String createAdminGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "wiki_admin");
    }

    /**
     * Creates a member of the specified group with permission to delete wiki pages on the specified project.
     * 
     * @param projectPath path of project
     * @param groupId key of group
     * @return username of new user
     */
    public static String createDeleteGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "wiki_delete");
    }
}
