package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.rest.foundation.entities.GetRoleEntity;
import com.galroto.ctf.rest.foundation.entities.PatchRoleEntity;
import com.galroto.ctf.rest.foundation.entities.PatchUserRolesResponseEntity;
import com.galroto.ctf.rest.foundation.entities.PostRoleEntity;
import com.galroto.ctf.rest.foundation.entities.UnpagedUsersEntity;
import com.galroto.ctf.user.service.UserService;
import com.galroto.rest.EntityTagHelper;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.access.rbac.RoleNotFoundException;
import com.jalvinex.sf.server.services.access.rbac.RoleUserList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.types.ProjectGroupType;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.RoleType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.inject.Inject;
import javax.ws.rs.NotSupportedException;
import javax.ws.rs.core.EntityTag;
import javax.ws.rs.core.Response;

/**
 * Wrap common methods used to handle role operations.
 * The common methods handle validation, facilitate hypermedia link creation,
 * and translating roles to DO/DTO and vice versa.
 *
 */
public class RbacController extends FoundationController {

    /**
     * This field is protected so subclasses can call the role service directly.
     */
    protected @Inject RBACService rbacService;

    @Inject
    private UserService userService;

    /**
     * Creates a project, site wide or global role.
     *
     * @param projectId (optional) project identifier
     * @param entity    {@link PostRoleEntity}
     * @param userDO    {@link UserDO}
     * @param sessionKey {@link UserSessionKey}
     * @return {@link GetRoleEntity}
     * @throws SfApplicationException {@link SfApplicationException}
     */
    protected GetRoleEntity createRole(
            String projectId,
            PostRoleEntity entity,
            UserDO userDO,
            UserSessionKey sessionKey,
            int resourceVersion) throws SfApplicationException {
        String roleType = entity.getRoleType();
        // With no role type but a project id, the role becomes a project role. With neither,
        // roleType stays empty, falls past the "Site" test and a global role is created.
        if (StringUtil.isEmpty(roleType) && !StringUtil.isEmpty(projectId)){
            roleType = "Project";
        }

        // create role
        RoleDO rdo = null;
        String roleId = null;
        boolean requestable = entity.isRequestable();
        if ("Project".equals(roleType)) {
            ProjectPath prjPath = getProjectPath(projectId, sessionKey);
            boolean autoGrant = entity.isAutoGrant();
            // Roles in a project group need group admin permission and are forced to be neither
            // requestable nor auto-granted, whatever the entity says.
            if (prjPath.isProjectGroup()) {
                checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);
                // override requestable and autoGrant flags
                autoGrant = false;
                requestable = false;
            } else {
                // In an ordinary project the caller needs CREATE_ROLE in that project.
                checkPermission(userDO.getUsername(), ProjectType.CATEGORY_CREATE.CREATE_ROLE, prjPath, sessionKey);
            }
            rdo = rbacService.createRole(entity.getTitle(), prjPath, entity.getDescription(), requestable, sessionKey);
            roleId = rdo.getId().getGuid();
            // Auto-grant is only recorded for requestable roles, so it is always skipped for
            // project groups.
            if (requestable) {
                rbacService.makeRoleAutoGranted(roleId, getProjectKey(projectId, sessionKey), autoGrant, sessionKey);
            }
        } else {
            // Site wide and global roles need the general create permission and are not tied to a
            // project.
            checkGeneralPermission(userDO.getUsername(), RoleType.CATEGORY_CREATE.CREATE, sessionKey);
            if ("Site".equals(roleType)) {
                rdo = rbacService.createSiteWideRole(entity.getTitle(), entity.getDescription(), sessionKey);
            } else {
                rdo = rbacService.createGlobalRole(entity.getTitle(), entity.getDescription(), requestable, sessionKey);
            }
            roleId = rdo.getId().getGuid();
        }
        // This runs for every role type and needs the GUID, so it must come after creation.
        rbacService.setBlockRecurse(roleId, entity.isPreventInheritance(), sessionKey);

        // The entity is built from the object returned at creation, which was obtained before
        // setBlockRecurse ran.
        return GetRoleEntity.fromRoleDO(rdo, resourceVersion);
    }

    /**
     * Update the given role.
     *
     * @param projectId |projectId| Optional Parameter need to check if role is defined at that project level or not for
     *        project
     * @param role     {@link RoleDO}
     * @param ifMatch   Version ETag
     * @param entity    {@link PatchRoleEntity}
     * @param userDO    {@link UserDO}
     * @param sessionKey {@link UserSessionKey}
     * @return the updated role, or null if nothing changed
     * @throws SfApplicationException {@link SfApplicationException}
     */
    protected GetRoleEntity updateRole(
            String projectId,
            RoleDO role,
            EntityTag ifMatch,
            PatchRoleEntity entity,
            UserDO userDO,
            UserSessionKey sessionKey,
            int resourceVersion) throws SfApplicationException {
        // A null or empty projectId means the role is being addressed outside any project.
        boolean isProjectContext = !StringUtil.isEmpty(projectId);

        if (isProjectContext) {
            // Under a project URI, a role that is not a project role, or belongs to another
            // project, is reported as missing rather than denied. This is the same outcome as an
            // unknown role id.
            if (!"Project".equals(role.getRoleType())) {
                throw new NoSuchObjectException(role.getId().getGuid());
            }
            ProjectPath prjPath = getProjectPath(projectId, sessionKey);

            if (!prjPath.equals(role.getCreatedInProject())) {
                throw new NoSuchObjectException(role.getId().getGuid());
            }
        }

        // validate
        entity.validate();

        // check permission
        checkRolePermission(role, RoleType.CATEGORY_EDIT.EDIT, userDO, sessionKey);

        // The If-Match tag must equal the role's current version as a strong tag, e.g. version 3
        // gives "3". It is checked after the permission check, so a caller without permission gets
        // that error first.
        EntityTagHelper.validateIfMatch(ifMatch,
                new EntityTag(String.valueOf(role.getVersion()), false));

        // apply changes to role
        boolean updated = entity.updateRoleDo(role);

        // The role is saved only when the entity changed one of its fields.
        if (updated) {
            rbacService.saveRole(role, sessionKey);
        }

        // Block-recurse is not saved by saveRole; it is compared and set through its own call, and
        // a change here also counts as an update.
        if (role.getBlockRecurse() != entity.isPreventInheritance()) {
            rbacService.setBlockRecurse(role.getId().getGuid(), entity.isPreventInheritance(), sessionKey);
            updated = true;
        }
        // Null tells the caller that nothing changed.
        if (! updated) {
            return null;
        }

        // get updated role
        RoleDO roleDO = rbacService.getRole(role.key(), sessionKey);
        // The role is read again after the saves, so the returned entity shows the stored state.
        return GetRoleEntity.fromRoleDO(roleDO, resourceVersion);
    }

    /**
     * Adds user to role
     * @param inProjectPath (optional) project path see note below
     * @param roleid        role identifier
     * @param username      new member user name
     * @param userDO        {@link UserDO}
     * @param sessionKey    {@link UserSessionKey}
     * @throws SfApplicationException {@link SfApplicationException}
     *
     * Note: inProjectPath is essentially the value extracted from the resource URI. When it is omitted,
     * the project the role was created in is used instead.
     *
     */
    protected void addUserToRole(
            ProjectPath inProjectPath,
            String roleid,
            String username,
            UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {

        RoleDO role = rbacService.getRole(new RoleKey(roleid), sessionKey);
        ProjectPath prjPath  = null;
        if (inProjectPath != null) {
            // When the path comes from the URI, site wide roles are rejected.
            if ("Site".equals(role.getType().getTypeString()))
                throw new NotSupportedException("Site wide roles not supported");

            prjPath = inProjectPath;
        } else {
            // Without a URI path, the role's own project is used. For non-project roles this may
            // be null, and checkRolePermission then uses the check based on role type.
            prjPath = role.getCreatedInProject();
        }
        // A user whose status is not exactly "Active" is rejected here, before the caller's
        // permission is checked.
        checkUserActiveStatus(username, sessionKey);
        checkRolePermission(role, prjPath, RoleType.CATEGORY_EDIT.ADD_USER, userDO, sessionKey);
        rbacService.addUser(username, role.key(), prjPath, sessionKey);
    }

    /**
     * Removes user from role
     * @param inProjectPath (optional) project path see note below
     * @param roleid        role identifier
     * @param username      member user name
     * @param userDO        {@link UserDO}
     * @param sessionKey    {@link UserSessionKey}
     * @throws SfApplicationException {@link SfApplicationException}
     *
     * Note: for inProjectPath, see {@link RbacController#addUserToRole(ProjectPath, String, String, UserDO, UserSessionKey)}
     */
    protected void removeUserFromRole(
            ProjectPath inProjectPath,
            String roleid,
            String username,
            UserDO userDO,
            UserSessionKey sessionKey) throws SfApplicationException {
        RoleDO role = rbacService.getRole(new RoleKey(roleid), sessionKey);
        ProjectPath prjPath  = null;
        if (inProjectPath == null) {
            // Global roles are rejected only when no project path is given. Unlike adding, removal
            // does not check the user's status, so inactive users can be removed.
            if ("Global".equals(role.getRoleType())) {
                throw new NotSupportedException("removeUser is not applicable for Global Roles.");
            }
            prjPath = role.getCreatedInProject();
        } else {
            prjPath = inProjectPath;
        }
        checkRolePermission(role, prjPath, RoleType.CATEGORY_EDIT.REMOVE_USER, userDO, sessionKey);
        rbacService.removeUser(username, role.key(), prjPath, sessionKey);
    }

    /**
     * Gets list of role's users
     * @param inProjectPath (optional) project path (see note below)
     * @param roleid        role identifier
     * @param userDO        {@link UserDO}
     * @param sessionKey    {@link UserSessionKey}
     * @return {@link UnpagedUsersEntity}
     * @throws SfApplicationException {@link SfApplicationException}
     *
     * Note: for inProjectPath, see {@link RbacController#addUserToRole(ProjectPath, String, String, UserDO, UserSessionKey)}
     *
     */
    protected UnpagedUsersEntity getRoleMembers(
            ProjectPath inProjectPath,
            String roleid,
            UserDO userDO,
            UserSessionKey sessionKey,
            int resourceVersion) throws SfApplicationException {
        RoleDO role = rbacService.getRole(new RoleKey(roleid), sessionKey);
        // A global role has no owning project, so listing its members needs a project path.
        if (inProjectPath == null && "Global".equals(role.getRoleType()))
            throw new NotSupportedException("getRoleMembers is not supported for global roles");

        ProjectPath prjPath = (inProjectPath == null) ? role.getCreatedInProject() : inProjectPath;
        // Project VIEW permission is enough. The role VIEW check, which throws if denied, is used
        // only when the caller lacks it.
        if (!hasGeneralPermission(userDO.getUsername(), prjPath, ProjectType.CATEGORY_INFO.VIEW, sessionKey , true)) {
            checkRolePermission(role, prjPath, RoleType.CATEGORY_VIEW.VIEW, userDO, sessionKey);
        }
        // Without a path, all members of the role are listed; with one, only members within that
        // project.
        RoleUserList list = inProjectPath == null ? rbacService.getUsers(role.key(), sessionKey) : rbacService.getUsers(role.key(), inProjectPath, null, null, sessionKey);
        // Add some info to list of users
        userService.addUserLoginInfo((UserList) (Object) list, sessionKey);
        // The cast goes through Object to compile and works at run time only if the list object is
        // a UserList.
        return UnpagedUsersEntity.fromUserList((UserList) (Object) list, resourceVersion);
    }

    /**
     * Project roles are checked against their own project and role key. Every other role type is
     * checked against the site wide cluster.
     */
    protected void checkPermissionBasedOnSideWideOrProjectRole(RoleDO rdo, Operation op, UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException {
        if ("Project".equals(rdo.getRoleType())) {
            checkPermission(userDO.getUsername(), rdo.getCreatedInProject(), op, rdo.key(), sessionKey);
        } else {
            checkSiteWideRolePermission(op, userDO.getUsername(), sessionKey);
        }
    }

    /**
     * This throws instead of returning false, so callers can use it as a guard.
     */
    protected void checkSiteWideRolePermission(Operation operation, String username, UserSessionKey sessionKey)
            throws SfApplicationException {
        boolean hasSitewidePermission = accessControlService
                .hasPermissionInSiteWideCluster(username, operation, sessionKey);
        if (!hasSitewidePermission) {
            throw new RBACPermissionDeniedException(operation);
        }
    }

    /**
     * This uses the role's creation project, which may be null for site wide or global roles.
     */
    protected void checkRolePermission(RoleDO rdo, Operation op, UserDO userDO, UserSessionKey sessionKey)
            throws SfApplicationException {
        ProjectPath prjPath = rdo.getCreatedInProject();
        checkRolePermission(rdo, prjPath, op, userDO, sessionKey);
    }

    protected void checkRolePermission(RoleDO rdo, ProjectPath prjPath, Operation op, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
        // A null path, or one that is not a project group, falls through to the check based on
        // role type.
        if (prjPath != null && prjPath.isProjectGroup()) {
            checkGeneralPermission(userDO.getUsername(), prjPath, ProjectGroupType.CATEGORY_ADMIN.ADMIN, sessionKey);
        } else {
            checkPermissionBasedOnSideWideOrProjectRole(rdo, op, userDO, sessionKey);
        }
    }

    /**
     * Adds or removes multiple roles for users at once instead of adding/removing one role at a time
     * @param addUserRolesMap               map containing userName and List<Roles> to be added
     * @param deletedUserRolesMap           map containing userName and List<Roles> to be deleted
     * @param projectPath                   project path
     * @param sessionKey                    {@link UserSessionKey}
     * @return response with the summary of added, removed and failed roles
     */
    protected Response updateUserRoles(Map<String, List<GetRoleEntity>> addUserRolesMap, Map<String, List<GetRoleEntity>> deletedUserRolesMap,
                                       ProjectPath projectPath, UserSessionKey sessionKey) {
        // The set holds users with at least one successful change, each counted once; the counters
        // count single changes. E.g. alice is given two roles and already holds one: rolesAdded is
        // 1, alice is in users, and the failed map holds alice with that role.
        Set<String> users = new HashSet<>();
        int rolesAdded = 0;
        int rolesDeleted = 0;
        Map<String, Set<GetRoleEntity>> rolesAddedFailed = new HashMap<>();
        Map<String, Set<GetRoleEntity>> rolesDeletedFailed = new HashMap<>();
        // A null or empty map is skipped, so either side may be left out.
        if(addUserRolesMap != null && addUserRolesMap.size() > 0) {
            for (Map.Entry entry : addUserRolesMap.entrySet()) {
                String userName = (String) entry.getKey();
                List<GetRoleEntity> roles = addUserRolesMap.get(userName);
                for (GetRoleEntity role : roles) {
                    try {
                        // Only the exception types caught below are recorded as failures. Any
                        // other exception leaves the loop and the method, and no summary is
                        // returned.
                        rbacService.addUser(userName, new RoleKey(role.getId()), projectPath, sessionKey);
                        rolesAdded++;
                        users.add(userName);
                    } catch (InvalidUsernameException | ObjectAlreadyExistsException | RoleNotFoundException e) {
                        // Record the failed role for this user
                        Set<GetRoleEntity> roleList = rolesAddedFailed.get(userName);
                        // Failures are grouped per user, and the set is created on that user's
                        // first failure.
                        if (roleList == null) {
                            roleList = new HashSet<>();
                        }
                        roleList.add(role);
                        rolesAddedFailed.put(userName, roleList);
                    }
                }
            }
        }
        // Removals run after all additions, so a role listed in both maps for one user ends up
        // removed if both calls succeed.
        if(deletedUserRolesMap != null && deletedUserRolesMap.size() > 0) {
            for (Map.Entry entry : deletedUserRolesMap.entrySet()) {
                String userName = (String) entry.getKey();
                List<GetRoleEntity> roles = deletedUserRolesMap.get(userName);
                for (GetRoleEntity role : roles) {
                    try {
                        rbacService.removeUser(userName, new RoleKey(role.getId()), projectPath, sessionKey);
                        rolesDeleted++;
                        users.add(userName);
                    } catch (RoleNotFoundException | NoSuchObjectException e) {
                        // Record the failed role for this user
                        Set<GetRoleEntity> roleList = rolesDeletedFailed.get(userName);
                        if (roleList == null) {
                            roleList = new HashSet<>();
                        }
                        roleList.add(role);
                        rolesDeletedFailed.put(userName, roleList);
                    }
                }

            }
        }
        // The response is always 200, even when every change failed; callers must read the failure
        // maps.
        PatchUserRolesResponseEntity response = new PatchUserRolesResponseEntity(users, rolesAdded, rolesDeleted,
                                                        rolesAddedFailed, rolesDeletedFailed);
        return Response.ok().entity(response).build();
    }

    /**
     * Check If user is active or not
     *
     * @param username
     * @param sessionKey
     * @throws SfApplicationException
     */
    private void checkUserActiveStatus(String username, UserSessionKey sessionKey) throws SfApplicationException {
        UserDO user = userService.getUserData(username, sessionKey);
        String userStatus = "";
        // A null status becomes an empty string, so the error text is the username followed by a
        // space.
        if (user.getStatus() != null) {
            userStatus = user.getStatus().getValue();
        }
        if (!userStatus.equals("Active")) {
            throw new InvalidUsernameException(username + " " + userStatus, true);
        }
    }
}
