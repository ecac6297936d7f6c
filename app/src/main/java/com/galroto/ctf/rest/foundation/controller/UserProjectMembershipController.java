/*
 * Serves REST endpoints under /users that list a user's projects and add a user to a project's
 * member list. Each of the three GET handlers works out a target username, from the path name, a
 * user id, or the caller, and hands it to getUserProjectList. That method applies the hosted-mode
 * rule, fetches the list through the inherited coreService and wraps it in a sorted entity. Each
 * of the three PUT handlers likewise resolves a username and calls addUserToProject. That method
 * checks in order that the target is active, that the project is not a group, and that the caller
 * holds membership-management permission, and only then adds the member.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.rest.foundation.SortableProjectList;
import com.galroto.ctf.rest.foundation.entities.UnpagedProjectsEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.ProjectType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DefaultValue;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.QueryParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * Controller which handles user project membership requests
 */
@Api(value = "Project Membership", produces = "application/json", consumes = "application/json")
@Path("/users")
public class UserProjectMembershipController extends FoundationController
{
    /**
     * Used to turn a user id into a username and to load user records for the case-insensitive
     * lookup and the active-status check.
     */
    @Inject
    private UserService userService;
    
    /**
     * Gets a user's project list by username
     */
    @GET
    @ApiOperation(value = "Gets a user's project list by username", response = UnpagedProjectsEntity.class)
    @ApiResponses({@ApiResponse(code = 403, message = "Permission denied"), @ApiResponse(code = 404, message = "Invalid username")})
    @Path("/by-username/{username}/projects")
    public UnpagedProjectsEntity getProjectsByUsername(@ApiParam(value = "Username",
            required = true)
            @PathParam("username")
            String username,
            @ApiParam(value = "Sort by column name",
            required = false, allowableValues = "id, title, dateCreated")
            @DefaultValue("dateCreated")
            @QueryParam("sortby")
            String sortby,
            @DefaultValue("false")
            @QueryParam("fetchHierarchyPath")
            boolean fetchHierarchyPath,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO, @Context
            ResourceSpace resourceSpace) throws SfApplicationException
    {
        // The caller's name comes from the request-scoped UserDO, not from the path, so a caller
        // cannot pose as someone else here.
        String callingUsername = userDO.getUsername();
        // Keeps the path value exactly as typed; it is replaced only when case-insensitive login
        // is enabled.
        String forUsername = username;
        
        // The configuration is read on each request, so a change to the login setting applies to
        // the next call.
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        if (config.getAllowCaseInsensitiveLogin()) {
            // Get the username case-insensitively.
            UserDO forUser = userService.getUserData(username, true, false, false, new UserSessionKey[] {sessionKey});
            // Replaces the typed name with the stored spelling, e.g. a path of "ADMIN" becomes
            // "admin" if that is how the account is stored.
            forUsername = forUser.getUsername();
        }
        
        // getUserProjectList compares names with a case-sensitive equals, so without that
        // replacement a hosted-mode caller asking for their own list in another case would be
        // refused.
        return getUserProjectList(callingUsername, forUsername, sortby, fetchHierarchyPath,
                sessionKey, resourceSpace);
    }

   
    /**
     * Gets a user's project list by user id
     */
    @GET
    @ApiOperation(value = "Gets a user's project list by user id", response = UnpagedProjectsEntity.class)
    @ApiResponses({@ApiResponse(code = 403, message = "Permission denied"), @ApiResponse(code = 404, message = "Invalid user id")})
    @Path("/{userid:user(\\d+)}/projects")
    public UnpagedProjectsEntity getProjectsByUserid(@ApiParam(value = "User id",
            required = true)
            @PathParam("userid")
            String userid,
            @ApiParam(value = "Sort by column name",
            required = false, allowableValues = "id, title, dateCreated")
            @DefaultValue("dateCreated")
            @QueryParam("sortby")
            String sortby,
            @DefaultValue("false")
            @QueryParam("fetchHierarchyPath")
            boolean fetchHierarchyPath,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO, @Context
            ResourceSpace resourceSpace) throws SfApplicationException
    {
        // The path pattern only accepts "user" followed by digits; the id is mapped to a username
        // because every later check and the core call work on names.
        String username = userService.getUsername(userid, new UserSessionKey[] {sessionKey});
        String callingUsername = userDO.getUsername();
        
        // The caller and target names here can differ even for the caller's own id, since the
        // equality test in getUserProjectList is on the resolved strings.
        return getUserProjectList(callingUsername, username, sortby, fetchHierarchyPath,
                sessionKey, resourceSpace);
    }
    
    /**
     * Gets the current user's project list
     */
    @GET
    @ApiOperation(value = "Gets current user's project list", response = UnpagedProjectsEntity.class)
    @ApiResponses(@ApiResponse(code = 403, message = "Permission denied"))
    @Path("/myself/projects")
    public UnpagedProjectsEntity getMyProjects(@ApiParam(value = "Sort by column name",
            required = false, allowableValues = "id, title, dateCreated")
            @DefaultValue("dateCreated")
            @QueryParam("sortby")
            String sortby,
            @DefaultValue("false")
            @QueryParam("fetchHierarchyPath")
            boolean fetchHierarchyPath,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO, @Context
            ResourceSpace resourceSpace) throws SfApplicationException
    {
        String callingUsername = userDO.getUsername();
        // Passing the same name twice means the hosted-mode restriction never applies to this
        // endpoint.
        return getUserProjectList(callingUsername, callingUsername, sortby, fetchHierarchyPath,
                sessionKey, resourceSpace);
    }
    
    /**
     * Adds a user to the project's member list by username
     * 
     * @param username username which will be added to member list
     * @param projectid project id
     * 
     * @return Response entity indicates that the user is added succesfully
     */
    @PUT
    @ApiOperation("Adds a user to specified project's member list by username")
    @ApiResponses({@ApiResponse(code = 200, message = "User is added to the project succesfully"),
    @ApiResponse(code = 403, message = "Permission denied"), @ApiResponse(code = 404, message = "Invalid user name/project identifier")})
    @Path("/by-username/{username}/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response addUserByUsername(@ApiParam(value = "Username",
            required = true)
            @PathParam("username")
            String username,
            @ApiParam(value = "Project id",
            required = true)
            @PathParam("projectid")
            String projectid,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO) throws SfApplicationException
    {
        
        // Returns an empty 200 on success; every failure leaves through the thrown
        // SfApplicationException instead.
        addUserToProject(userDO, username, projectid, sessionKey);
        return Response.ok().build();
    }
    
    /**
     * Adds a user to the project's member list by user id
     * 
     * @param userid user id which will be added to member list
     * @param projectid project id
     * 
     * @return Response entity indicates that the user is added succesfully
     */
    @PUT
    @ApiOperation("Adds a user to specified project's member list by user id")
    @ApiResponses({@ApiResponse(code = 200, message = "User is added to the project succesfully"),
    @ApiResponse(code = 403, message = "Permission denied"), @ApiResponse(code = 404, message = "Invalid user id/project identifier")})
    @Path("/{userid:user(\\d+)}/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response addUserById(@ApiParam(value = "User id",
            required = true)
            @PathParam("userid")
            String userid,
            @ApiParam(value = "Project id",
            required = true)
            @PathParam("projectid")
            String projectid,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO) throws SfApplicationException
    {
        // Resolved to a username first because addUserToProject and the member-add call take
        // names, not ids.
        String addUsername = userService.getUsername(userid, new UserSessionKey[] {sessionKey});        
        addUserToProject(userDO, addUsername, projectid, sessionKey);
        return Response.ok().build();
    }
    
    /**
     * Adds current user to the project's member list
     * 
     * @param projectid project id
     * 
     * @return Response entity indicates that the user is added succesfully
     */
    @PUT
    @ApiOperation("Adds current user to specified project's member list")
    @ApiResponses({@ApiResponse(code = 200, message = "You are added to the project succesfully"),
    @ApiResponse(code = 403, message = "Permission denied"), @ApiResponse(code = 404, message = "Invalid project identifier")})
    @Path("/myself/projects/{projectid:((?:proj(?:\\d+))|(projects\\.[-a-z0-9_]+))}")
    public Response addMyself(@ApiParam(value = "Project id",
            required = true)
            @PathParam("projectid")
            String projectid,
            @Context
            UserSessionKey sessionKey, @Context
            UserDO userDO) throws SfApplicationException
    { 
        // Adding oneself still runs the active-status and MANAGE_MEMBERSHIP checks against the
        // caller, so joining a project requires that permission.
        addUserToProject(userDO, userDO.getUsername(), projectid, sessionKey);
        return Response.ok().build();
    }
    
    /**
     * Shared by all three GET handlers. It expects forUsername already in its final spelling,
     * because both the permission rule and the core query use it as given.
     */
    private UnpagedProjectsEntity getUserProjectList(String callingUsername, String forUsername,
            String sortby, boolean fetchHierarchyPath, UserSessionKey sessionKey,
            ResourceSpace resourceSpace) throws SfApplicationException
    {
        // Only a request for another user's list can be refused; in non-hosted mode any caller
        // reaches the core query, which receives both names.
        if (!forUsername.equals(callingUsername)) {
            ConfigurationDO configuration = configurationHelperBean.getConfiguration();
            if (configuration.getIsHostedMode()) {
                String msg = "You can get only your own list of projects in hosted mode";
                // Thrown before any project data is fetched, so a refused request does no backend
                // work.
                throw new RBACPermissionDeniedException(msg);
            }
        }
        
        // The session key is wrapped in a one-element array, the form every service call in this
        // class uses.
        ProjectList rmiList = coreService.getProjectListForUser(callingUsername, forUsername,
                fetchHierarchyPath, new UserSessionKey[] {sessionKey});
        // Ordering is left to SortableProjectList using the sortby column, which defaults to
        // dateCreated. fetchHierarchyPath is passed along so the list handles the extra path data
        // it was fetched with.
        SortableProjectList sortableList = new SortableProjectList(sortby, fetchHierarchyPath, rmiList);
        
        // The resource space's version number goes into the entity so it is built for the API
        // version of this request.
        return UnpagedProjectsEntity.getUserProjectsEntity(forUsername,
                sortableList, resourceSpace.getVersionNumber());
    }
    
    /**
     * The order matters: the target is checked before the project is resolved, and permission is
     * checked only after project groups are rejected. This way a group id fails with a not-found
     * error instead of a permission error.
     */
    private void addUserToProject(UserDO callingUser, String forUsername, String projectId,
            UserSessionKey sessionKey) throws SfApplicationException
    {
        checkUserActiveStatus(forUsername, sessionKey); 
        // Turns the path's project id, either "proj" plus digits or a "projects." path, into a
        // ProjectPath for the group test and the permission check.
        ProjectPath prjPath = getProjectPath(projectId, sessionKey);
        if (prjPath.isProjectGroup()) {
            // A project group is reported as a missing object, so clients see the same error as
            // for an unknown project id.
            throw new NoSuchObjectException(projectId);
        }
        // Permission is checked for the caller's name, not the user being added, and against the
        // resolved project path.
        checkPermission(callingUser.getUsername(), ProjectType.CATEGORY_ADMIN.MANAGE_MEMBERSHIP,
                prjPath, sessionKey);  
        // The project key is looked up again from the raw id rather than taken from prjPath.
        coreService.addProjectMember(getProjectKey(projectId, sessionKey), forUsername, new UserSessionKey[] {sessionKey});
    }
    
    /**
     * Throws InvalidUsernameException unless the named user's status equals ACTIVE; any other
     * outcome from the lookup propagates to the caller.
     */
    private void checkUserActiveStatus(String username, UserSessionKey sessionKey)
            throws InvalidUsernameException
    {

        UserDO userData = userService.getUserData(username, new UserSessionKey[] {sessionKey});
        // Starting from an empty string means a null status cannot cause a NullPointerException.
        // It fails the ACTIVE comparison instead, giving a message of the username followed by a
        // single space.
        String userStatus = "";
        if (userData.getStatus() != null)
            userStatus = userData.getStatus().getValue();
        // Any status value other than ACTIVE's is rejected, and the message carries that value
        // after the username so the client can see why.
        if (!userStatus.equals(UserStatus.ACTIVE.getValue()))
            throw new InvalidUsernameException(username + " " + userStatus, true);
    }
}
