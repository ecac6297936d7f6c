/*
 * Test helpers that create project users holding document-manager permissions, or grant those
 * permissions to existing users. Most methods hand TestUsers a fixed docman_* name. The add
 * methods take an existing username and return nothing. createAdminAndDeleteDocManUser instead
 * builds its own role through RBACService, puts three clusters on it for every resource and binds
 * a new project member to it. It rethrows each checked failure as SfSystemException.
 */
package com.jalvinex.sf.httptest.docman;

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

public class DocumentUsers {

    /**
     * Defaults to an English Locale and lets the two-argument overload do the work.
     */
    public static String createViewUser(ProjectPath projectId) {
        return createViewUser(projectId, new Locale("en"));
    }

    public static String createViewUser(ProjectPath projectId, Locale locale) {
        return TestUsers.createUserWithRole(projectId, "docman_view", "view",
                                            locale);
    }

    /**
     * The caller supplies the username, so nothing is created or returned here.
     */
    public static void addViewUser(ProjectPath projectId, String username) {
        TestUsers.addUserWithRole(projectId, "docman_view", username);
    }

    public static String createEditUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "docman_edit", "edit");
    }

    /**
     * Grants docman_folder_delete rather than docman_delete; createAdminAndDeleteDocManUser is the
     * helper that holds both.
     */
    public static String createDeleteUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "docman_folder_delete",
                "delete");
    }

    public static String createCreateUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "docman_create", "creat");
    }

    public static void addCreateUser(ProjectPath projectId,
                                                 String username) {
        TestUsers.addUserWithRole(projectId, "docman_create", username);
    }

    public static String createAdminUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "docman_admin", "docadm");
    }
    
    /**
     * Builds a new role rather than using a single TestUsers call, because three clusters must
     * share one role. Steps run in this order: create the member, create the role, add the
     * clusters, then bind the member to the role.
     */
    public static String createAdminAndDeleteDocManUser(ProjectPath projectId) {
        try {              
            // The member is created first, but its username is only used at the final
            // addUserToRole step and in the return value.
            UserDO userData = SfMainTestUtil.createProjectMember(projectId,
                        "docadm");
            // This one session key is passed to every RBACService call below.
            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();
            RBACService rbacService = HttpTestUtil.getRBACService();
            // Only the role name goes through generateName; the description is a fixed string.
            RoleDO role  = rbacService.createRole(HttpTestUtil
                    .createInputString(HttpTestUtil
                            .generateName("Role: docman admin and delete ")), projectId, HttpTestUtil
                    .createInputString("Role description for: docman admin and delete"),
                    sessionKey);
            // Each addCluster call needs role.key(), so it must follow createRole.
            // Resource.WILDCARD applies the cluster to all resources instead of one object.
            rbacService.addCluster(role.key(), "docman_admin", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "docman_delete", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "docman_folder_delete", Resource.WILDCARD,
                        sessionKey);
            // Binding comes last, once all three clusters are on the role.
            SfMainTestUtil.addUserToRole(projectId, userData.getUsername(), role
                        .key());
           
            return userData.getUsername();
            }catch (ObjectAlreadyExistsException e) {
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
     * The group-member variants pass a GroupKey and no label, mirroring the discussion helpers.
     */
    public static String createViewGroupMember(ProjectPath projectId,
                                               GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "docman_view");
    }

    public static String createEditGroupMember(ProjectPath projectId,
                                               GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "docman_edit");
    }

    public static String createCreateGroupMember(ProjectPath projectId,
                                                 GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "docman_create");
    }

    public static String createAdminGroupMember(ProjectPath projectId,
                                                GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "docman_admin");
    }

}
