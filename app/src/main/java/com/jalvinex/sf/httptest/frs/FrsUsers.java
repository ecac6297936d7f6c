/*
 * Creates test users who hold file release ("frs") clusters in a project and returns each new
 * username. The single-cluster helpers pass a cluster name to TestUsers, either to make a project
 * member or to add someone to a given group. The combined helpers do the work themselves. They
 * create a user and get a session key and an RBACService. They then create a new project role, add
 * clusters to it on Resource.WILDCARD, and bind that role to the user or the group. Checked
 * exceptions from these steps are rethrown wrapped in SfSystemException.
 */
package com.jalvinex.sf.httptest.frs;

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
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Locale;

/**
 * Builds file release test users. Each create method returns the new username.
 */
public class FrsUsers {

    /**
     * Passes the cluster "frs_view" and the string "view" to TestUsers and returns whatever
     * username that helper gives back.
     */
    public static String createViewUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "frs_view", "view");
    }

    /**
     * Defaults the locale to English ("en").
     */
    public static String createCreateUser(ProjectPath projectId) {
        // Forwards to the Locale overload below, so the English case uses the same cluster and
        // string as callers who pass their own locale.
        return createCreateUser(projectId, new Locale("en"));
    }

    /**
     * Same pattern as the view helper, with the cluster "frs_delete" and the string "delete".
     */
    public static String createDeleteUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "frs_delete", "delete");
    }

    /**
     * This is the only single-cluster helper that passes a Locale on to TestUsers. The string
     * "creat" goes through exactly as written.
     */
    public static String createCreateUser(ProjectPath projectId, Locale locale) {
        return TestUsers.createUserWithRole(projectId, "frs_create", "creat",
                                            locale);
    }

    /**
     * Grants only "frs_admin" through TestUsers. For admin combined with other clusters, use the
     * helpers below that build their own role.
     */
    public static String createAdminUser(ProjectPath projectId) {
        return TestUsers.createUserWithRole(projectId, "frs_admin", "admin");
    }

    /**
     * The role name mentions only task view, but the role also grants docman_view and
     * tracker_view, all on the wildcard resource. Returns the project member's username.
     */
    public static String createAdminFrsAndViewOtherUser(ProjectPath projectId) {
        // Each checked exception caught below is wrapped in SfSystemException. Callers therefore
        // need no throws clause and see one failure type.
        try {
            // Uses the same "FaOTv" argument as createAdminFrsAndDeleteUser.
            UserDO userData = SfMainTestUtil.createProjectMember(projectId,
                                                                 "FaOTv");
            // One session key is fetched and reused for createRole and for every addCluster call
            // in this method.
            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();
            RBACService rbacService = HttpTestUtil.getRBACService();
            // Role name and description are fixed strings here, not generated.
            RoleDO role  = rbacService.createRole(HttpTestUtil
                    .createInputString("Role: frs admin and task view"), projectId, HttpTestUtil
                    .createInputString("Role description for: frs admin and task view"),
                    sessionKey);
            // Each addCluster call attaches one named cluster to the new role over the wildcard
            // resource. Four calls here give the role four clusters.
            rbacService.addCluster(role.key(), "frs_admin", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "taskmgr_view", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "docman_view", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "tracker_view", Resource.WILDCARD,
                    sessionKey);
            // The user is assigned only after every cluster is added. A failing addCluster leaves
            // the user without the role.
            SfMainTestUtil.addUserToRole(projectId, userData.getUsername(), role
                        .key());
            // Returns the username from the UserDO made at the start, not anything from the role.
            return userData.getUsername();
        } catch (ObjectAlreadyExistsException e) {
            // The original exception is passed to SfSystemException rather than dropped.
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
     * Grants frs_admin plus frs_delete through one new project role on the wildcard resource.
     */
    public static String createAdminFrsAndDeleteUser(ProjectPath projectId) {
          try {              
            // createProjectMember makes the user a member of projectId before any role exists. The
            // role below only adds clusters on top of that membership.
            UserDO userData = SfMainTestUtil.createProjectMember(projectId,
                        "FaOTv");
            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();
            RBACService rbacService = HttpTestUtil.getRBACService();
            // The role name string ends with a space inside the quotes. Like the description, it
            // goes through createInputString before reaching createRole.
            RoleDO role  = rbacService.createRole(HttpTestUtil
                    .createInputString("Role: frs admin and delete "), projectId, HttpTestUtil
                    .createInputString("Role description for: frs admin and delete"),
                    sessionKey);
            // Only two clusters are added here, both frs ones. This role grants no task, docman or
            // tracker view.
            rbacService.addCluster(role.key(), "frs_admin", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "frs_delete", Resource.WILDCARD,
                    sessionKey);
            // The user is bound to the role only after both clusters are on it, so a failed
            // addCluster leaves the member without this role.
            SfMainTestUtil.addUserToRole(projectId, userData.getUsername(), role
                        .key());
           
            // The result is the member's username, read from the same UserDO used for the role
            // assignment.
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
     * Delegates to TestUsers with only a group key and a cluster name. Unlike the project-member
     * helpers, no extra short string is passed.
     */
    public static String createViewGroupMember(ProjectPath projectId,
                                               GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "frs_view");
    }

    /**
     * Same group pattern as above, with the cluster "frs_create".
     */
    public static String createCreateGroupMember(ProjectPath projectId,
                                                 GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "frs_create");
    }

    /**
     * Same group pattern, with the cluster "frs_admin". The combined clusters come from the method
     * below.
     */
    public static String createAdminGroupMember(ProjectPath projectId,
                                                GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectId, groupId,
                                                   "frs_admin");
    }

    /**
     * The user is not made a project member directly. It gets the clusters only through group
     * membership, because the role goes to the group.
     */
    public static String createAdminFrsAndViewOtherGroupMember(ProjectPath projectId,
                                               GroupKey groupId) { 
         // This try has four catch clauses. Any exception type not listed there propagates from
         // this method unwrapped.
         try {
            // Uses createUser rather than createProjectMember, so access here comes from the group
            // alone.
            UserDO userData = SfMainTestUtil.createUser("grp");
            // The user joins the group before the role exists. Group membership does not depend on
            // the role calls that follow.
            SfMainTestUtil.addGroupMember(groupId, userData.getUsername());
            UserSessionKey sessionKey = HttpTestUtil.getSessionKey();
            RBACService rbacService = HttpTestUtil.getRBACService();
            // The role is created in projectId even though the new user is not added as a project
            // member there.
            RoleDO role  = rbacService.createRole(HttpTestUtil
                    .createInputString("Role: frs admin and task view -group"), projectId, HttpTestUtil
                    .createInputString("Role description for: frs admin and task view-group"),
                    sessionKey);
            // The same four clusters as the non-group view-other helper are added, in the same
            // order, all on the wildcard resource.
            rbacService.addCluster(role.key(), "frs_admin", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "taskmgr_view", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "docman_view", Resource.WILDCARD,
                    sessionKey);
            rbacService.addCluster(role.key(), "tracker_view", Resource.WILDCARD,
                    sessionKey);
             // The role is bound to the group, so every member of the group, not just the new
             // user, gains these clusters. The cast throws ClassCastException if getId() returns
             // another key type.
             SfMainTestUtil.addGroupToRole(groupId, role.getId(), projectId);
            // Only the new user's name is returned, even though the group binding also reaches
            // other members of the group.
            return userData.getUsername();
           
        } catch (ObjectAlreadyExistsException e) {
            throw new SfSystemException(e);
        } catch (InvalidResourceException e) {
            throw new SfSystemException(e);
        } catch (RoleNotFoundException e) {
            throw new SfSystemException(e);
        } catch (NoSuchOperationClusterException e) {
            throw new SfSystemException(e);
        }
    }

}
