package com.galroto.ctf.rest.team.controller;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.rest.controller.AbstractController;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.user.UserListFilter;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.inject.Inject;

/**
 *
 * Base class for team controller. 
 *
 */
public class AbstractTeamController extends AbstractController {

    /**
     * Team service.
     */
    @Inject
    protected TeamService teamService;

    @Inject
    protected CoreService coreService;

    @Inject
    protected AccessControlService accessControlService;

    @Inject
    protected UserService userService;

    @Inject
    TeamControllerHelper teamControllerHelper;

    public static final Operation PROJECT_ADMIN_PERM = ProjectType.CATEGORY_ADMIN.ADMIN;

    /**
     * Accepts a path-style id (one starting with the projects branch path) or a plain id. A null
     * projectId throws at startsWith. A resolved object that is not a project is reported as
     * NoSuchObjectException, so the cast on return cannot fail.
     */
    protected ProjectKey getProjectKey(String projectId, UserSessionKey sessionKey) throws
        SfApplicationException {
        ObjectKey objectKey = null;
        if (projectId.startsWith(ProjectPath.PROJECTS_BRANCH.getPathString())) {
            ProjectPath tmpPath = new ProjectPath(projectId);
            objectKey = coreService.getObjectKey(tmpPath, new UserSessionKey[] {sessionKey});
        }
        else {
            objectKey = coreService.getObjectKey(projectId, new UserSessionKey[] {sessionKey});
        }
        // An id of another object type, such as a team id, resolves without error. It must be
        // rejected here so it is reported as not found rather than as a ClassCastException.
        if (!objectKey.getObjectType().equals(ProjectType.getType())) {
            throw new NoSuchObjectException(projectId);
        }
        return (ProjectKey)objectKey;
    }

    /**
     * Given a project Id validates whether the logged in user has admin permission for the project.
     *
     * @param projectId the project id
     * @throws NoSuchObjectException if the project does not exists.
     * @throws RBACPermissionDeniedException if the user does not have admin permission in the project
     */
    protected void validateUserHasProjectAdminPermission(String projectId, UserSessionKey sessionKey)
        throws SfApplicationException {

        // Resolving through getProjectKey lets path-style ids work. Ids that are not projects fail
        // with NoSuchObjectException before any permission is checked.
        ProjectKey objectKey = getProjectKey(projectId, sessionKey);
        ProjectPath projectPath =  coreService.getProjectPath(objectKey, new UserSessionKey[]{sessionKey});
        if (!accessControlService.hasGeneralPermission(projectPath, PROJECT_ADMIN_PERM,
            new UserSessionKey[]{sessionKey})) {
            throw new RBACPermissionDeniedException("Insufficient privileges");
        }
    }

    /**
     * verify whether the given user is a member or a admin to a project
     *
     * @param projectId  projectId
     * @param loggedInUser loginid to be compared
     * @throws SfApplicationException if the user is not part of the project
     */
    protected void validateUserHasProjectMembership(String projectId, String loggedInUser,
        UserSessionKey sessionKey) throws SfApplicationException {

        // Exact username match, so the member list is empty exactly when the user is not a listed
        // member of the project.
        Filter projectMemberFilter =  StringFilter.newEqualsFilter(UserListFilter.USERNAME, loggedInUser);
        ProjectKey projectKey = getProjectKey(projectId, sessionKey);
        ProjectMemberList projectMember = coreService.getProjectMembers(projectKey, projectMemberFilter,
            true, new UserSessionKey[]{sessionKey});
        // Admin permission is always queried, even when the user is a listed member. Admins pass
        // even without membership.
        boolean isAdmin = hasProjectAdminPermission(projectKey.getGuid(), projectKey, loggedInUser, sessionKey);
        if (!isAdmin && projectMember.size() == 0) {
            throw new RBACPermissionDeniedException("InSufficient privileges");
        }
    }

    /**
     * Given a project key , username verify whether the user has admin permission or not
     *
     * @param projectId the projectId
     * @param projectKey project key , corresponding to the project id
     * @param loggedInUser Username to be validated
     * @return true if the username has admin permission else false
     * @throws NoSuchObjectException  thrown if the project does not exist
     * @throws InvalidUsernameException if the user name provided does not exist
     */
    protected boolean hasProjectAdminPermission(String projectId, ProjectKey projectKey, String loggedInUser,
        UserSessionKey sessionKey) throws NoSuchObjectException, InvalidUsernameException {
        // Callers pass a plain id, either a key's guid or a team's project id. Unlike
        // getProjectKey, this lookup does not treat path-style ids specially.
        ObjectKey objectKey = coreService.getObjectKey(projectId, new UserSessionKey[] {sessionKey});
        ProjectPath projectPath =  (ProjectPath)coreService.getObjectPath(objectKey,
            new UserSessionKey[] { sessionKey });
        try {
            return accessControlService.hasPermission(loggedInUser, projectPath, PROJECT_ADMIN_PERM, projectKey,
                new UserSessionKey[]{sessionKey});
        } catch (InvalidUsernameException e) {
            // Callers only see the fixed "Invalid Username" message, not the one from the access
            // control service.
            throw new InvalidUsernameException("Invalid Username");
        }
    }
}
