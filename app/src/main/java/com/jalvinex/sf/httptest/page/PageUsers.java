package com.jalvinex.sf.httptest.page;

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
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Static helpers that give a project member page capabilities through RBAC. Every create method
 * returns the new username, so a test can sign in as that user.
 */
public class PageUsers {

    /**
     * Creates a user with page admin permissions.
     * @param projectPath the project path
     * @return the username of the user created
     */
    public static String createAdminUser(ProjectPath projectPath) {
        // The single-capability helpers share one call shape. Only the cluster name and the final
        // argument change, and both are passed as written.
        return TestUsers
                .createUserWithRole(projectPath, "page_admin", "admin");
    }

    /**
     * Creates a user with page delete permissions.
     * @param projectPath the project path
     * @return the username of the user created
     */
    public static String createDeleteUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "page_delete", "delete");
    }

    /**
     * Creates a user with page view permissions.
     * @param projectPath the project path
     * @return the username of the user created
     */
    public static String createViewUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "page_view", "view");
    }

    /**
     * Creates a user with permissions to edit wiki pages using wiki syntax or html
     * @param projectPath the project path
     * @return the username of the user created
     */
    public static String createHtmlEditUser(ProjectPath projectPath) {
        return TestUsers
                .createUserWithRole(projectPath, "html_edit", "html");
    }

    /**
     * Creates a user, a role with the page_admin and page_delete capabilities, and adds
     * the user to the new role
     *
     * @param projectPath the project path
     * @return the username of the user created
     */
    public static String createAdminAndDeletePageUser(ProjectPath projectPath) {
        // The steps run in a fixed order. The member must exist before it can join the role, and
        // the role key from createRole is needed by every later call. Nothing undoes an earlier
        // step if a later one throws, so a failure can leave the member or the role in place.
        try {
            UserDO userData = SfMainTestUtil.createProjectMember(projectPath, "PaAdD");

            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();

            RBACService rbc = HttpTestUtil.getRBACService();
            // Every RBAC call passes the same single session key, taken once above.
            RoleDO roleDO = rbc.createRole(
                    HttpTestUtil.createInputString("Role: Page admin and delete view"),
                    projectPath,
                    HttpTestUtil.createInputString("Role description for: page admin and delete view"),
                    new UserSessionKey[] { sessionKey });

            // Both clusters are attached with Resource.WILDCARD rather than a named resource.
            rbc.addCluster(roleDO.key(), "page_admin",
                    Resource.WILDCARD, new UserSessionKey[] { sessionKey });

            rbc.addCluster(roleDO.key(), "page_delete",
                    Resource.WILDCARD, new UserSessionKey[] { sessionKey });

            // The member joins the role only after both clusters are attached.
            SfMainTestUtil.addUserToRole(projectPath, userData.getUsername(), roleDO.key());

            return userData.getUsername();
        }
        catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidResourceException e) {
            throw new SfSystemException(e);
        }
        catch (RoleNotFoundException e) {
            throw new SfSystemException(e);
        }
        catch (NoSuchOperationClusterException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Add a user with view permissions on the project
     * @param project the project
     * @param username the username
     */
    public static void addUserWithViewPermissionsToProject(ProjectDO project,
                                                           String username) {
        // createViewRole sits outside the try, so anything it throws reaches the caller unwrapped.
        // Only failures from addUserToRole are rewrapped.
        RoleDO userRole = SfMainTestUtil.createViewRole(project.getPath());
        RoleKey roleKey = userRole.getId();
        try {
            SfMainTestUtil.addUserToRole(project.getPath(), username, roleKey);
        }
        catch (RoleNotFoundException e) {
            throw new SfSystemException(e);
        }
        catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        }
        catch (InvalidUsernameException e) {
            throw new SfSystemException(e);
        }
    }
}
