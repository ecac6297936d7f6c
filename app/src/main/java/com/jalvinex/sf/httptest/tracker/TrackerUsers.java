/*
 * Creates test users with tracker permissions in a project and returns their usernames.
 * Single-cluster users and group members come straight from TestUsers helpers given a cluster name
 * such as "tracker_view", and the add methods grant that cluster to a user who already exists. The
 * four combined methods instead build their own project role through the RBAC service: they create
 * a project member, create a role, add two clusters on Resource.WILDCARD and then put the user in
 * the role, wrapping each checked exception in SfSystemException.
 */
package com.jalvinex.sf.httptest.tracker;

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

public class TrackerUsers {

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createViewUser(ProjectPath projectPath) {
        // The "tracker_view" cluster is also used by addViewUser and createViewGroupMember, so all
        // three rely on the same permission.
        return TestUsers.createUserWithRole(projectPath, "tracker_view", "view");
    }

    /**
     * assume the user has a global role as a registered user
     * @param projectPath
     * @param username
     */
    public static void addViewUser(ProjectPath projectPath, String username) {
        // Creates no user, so username must name one that already exists, and nothing is returned
        // to confirm the grant.
        TestUsers.addUserWithRole(projectPath, "tracker_view", username);
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createEditUser(ProjectPath projectPath) {
        // Defaults to a plain "en" Locale with no country, which equals Locale.ENGLISH, so this
        // overload behaves like createEditUser(projectPath, Locale.ENGLISH).
        return createEditUser(projectPath, new Locale("en"));
    }

    /**
     *
     * @param projectPath
     * @param locale
     * @return the username of the created user
     */
    public static String createEditUser(ProjectPath projectPath, Locale locale) {
        // This is the only creation here that passes a locale; the other create methods use the
        // TestUsers overload without one.
        return TestUsers.createUserWithRole(projectPath, "tracker_edit", "edit", locale);
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createCreateUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "tracker_create", "creat");
    }

    /**
     * assume the user has a global role as a registered user
     * @param projectPath
     * @param username
     */
    public static void addCreateUser(ProjectPath projectPath, String username) {
        TestUsers.addUserWithRole(projectPath, "tracker_create", username);
    }

    /**
     *
     * @param projectPath
     * @return the username of the created user
     */
    public static String createAdminUser(ProjectPath projectPath) {
        return TestUsers.createUserWithRole(projectPath, "tracker_admin", "admin");
    }
    
    /**
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createDeleteUser(ProjectPath projectPath) {
       return TestUsers.createUserWithRole(projectPath, "tracker_delete", "delete");
   }
   
    /**
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createEditTrackerViewTaskUser(ProjectPath projectPath) {
       // Any checked failure at any step surfaces as SfSystemException. Because the method
       // declares no throws clause, that exception must be unchecked, so callers need not catch
       // it.
       try {
           // The user is created first because addUserToRole at the end needs its username. The
           // string given to createProjectMember differs in each combined method.
           UserDO userData = SfMainTestUtil.createProjectMember(projectPath, "TReTMv");

           // Fetches one session key once and passes it as a one-element array to every RBAC call
           // below.
           UserSessionKey sessionKey = HttpTestUtil.getSessionKey();

           RBACService rbc = HttpTestUtil.getRBACService();
           // The role must exist before addCluster runs, because both cluster calls and
           // addUserToRole use roleDO.key().
           RoleDO roleDO = rbc.createRole(
                   HttpTestUtil.createInputString("Role: task view and tracker edit"),
                   projectPath,
                   HttpTestUtil.createInputString("Role description for: task view and tracker edit"),
                   new UserSessionKey[] { sessionKey });

           // Both clusters go on Resource.WILDCARD rather than a named resource. If either call
           // throws, the role and user created above stay in place, because nothing here removes
           // them.
           rbc.addCluster(roleDO.key(), "tracker_edit",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });
           
           rbc.addCluster(roleDO.key(), "taskmgr_view",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });

           // Done last, so the returned user joins a role that already carries both clusters.
           SfMainTestUtil.addUserToRole(projectPath, userData.getUsername(), roleDO.key());

           return userData.getUsername();
       }
       catch (ObjectAlreadyExistsException e) {
           // Each of the five checked exceptions has its own identical catch, which wraps it
           // unchanged in SfSystemException.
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
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createEditTrackerViewReleaseUser(ProjectPath projectPath) {
       try {
           // Same steps as createEditTrackerViewTaskUser, except for the string given to
           // createProjectMember, the role texts and the second cluster, "frs_view".
           UserDO userData = SfMainTestUtil.createProjectMember(projectPath, "TReFRSv");

           UserSessionKey sessionKey = HttpTestUtil.getSessionKey();

           RBACService rbc = HttpTestUtil.getRBACService();
           RoleDO roleDO = rbc.createRole(
                   HttpTestUtil.createInputString("Role: frs view and tracker edit"),
                   projectPath,
                   HttpTestUtil.createInputString("Role description for: frs view and tracker edit"),
                   new UserSessionKey[] { sessionKey });

           rbc.addCluster(roleDO.key(), "tracker_edit",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });
           
           rbc.addCluster(roleDO.key(), "frs_view",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });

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
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createEditTrackerViewDocumentUser(ProjectPath projectPath) {
       try {
           // Same steps again, with "docman_view" as the second cluster and its own member string
           // and role texts.
           UserDO userData = SfMainTestUtil.createProjectMember(projectPath, "TReDOCv");

           UserSessionKey sessionKey = HttpTestUtil.getSessionKey();

           RBACService rbc = HttpTestUtil.getRBACService();
           RoleDO roleDO = rbc.createRole(
                   HttpTestUtil.createInputString("Role: docman view and tracker edit"),
                   projectPath,
                   HttpTestUtil.createInputString("Role description for: docman view and tracker edit"),
                   new UserSessionKey[] { sessionKey });

           rbc.addCluster(roleDO.key(), "tracker_edit",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });
           
           rbc.addCluster(roleDO.key(), "docman_view",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });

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
    * Creates a user, a role with tracker admin and tracker delete capabilities, and adds
    * the user to the new role
    *
    * @param projectPath
    * @return the username of the created user
    */
   public static String createAdminAndDeleteTrackerUser(ProjectPath projectPath) {
       try {
           // Same steps again, but both clusters are tracker ones, "tracker_admin" and
           // "tracker_delete". One user holds both, instead of the two separate users that
           // createAdminUser and createDeleteUser would give.
           UserDO userData = SfMainTestUtil.createProjectMember(projectPath, "TAdDel");

           UserSessionKey sessionKey = HttpTestUtil.getSessionKey();

           RBACService rbc = HttpTestUtil.getRBACService();
           RoleDO roleDO = rbc.createRole(
                   HttpTestUtil.createInputString("Role: tracker admin and tracker delete"),
                   projectPath,
                   HttpTestUtil.createInputString("Role description for: tracker admin and tracker delete"),
                   new UserSessionKey[] { sessionKey });

           rbc.addCluster(roleDO.key(), "tracker_admin",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });
           
           rbc.addCluster(roleDO.key(), "tracker_delete",
                   Resource.WILDCARD, new UserSessionKey[] { sessionKey });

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
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createViewGroupMember(ProjectPath projectPath, GroupKey groupId) {
        // Takes an existing group and passes only the cluster name, with no second short string,
        // to createGroupMemberWithRole.
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "tracker_view");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createEditGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "tracker_edit");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createCreateGroupMember(ProjectPath projectPath, GroupKey groupId) {
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "tracker_create");
    }

    /**
     *
     * @param projectPath
     * @param groupId
     * @return the username of the created user
     */
    public static String createAdminGroupMember(ProjectPath projectPath, GroupKey groupId) {
        // This is the last of the group-member variants, which differ only in the cluster name
        // they pass.
        return TestUsers.createGroupMemberWithRole(projectPath, groupId, "tracker_admin");
    }

}
