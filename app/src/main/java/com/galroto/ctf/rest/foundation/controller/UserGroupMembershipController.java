package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rest.foundation.entities.GetGroupsForUserEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserType;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiParam;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.Response;

/**
 * <p>
 * <code>UserGroupMembershipController</code> class is a REST-style controller that manages users membership in groups
 *
 */

@Api(value = "User Group Membership", produces = "application/json", consumes = "application/json")
@Path("/users")
public class UserGroupMembershipController extends FoundationController {

    @Inject
    private GroupService groupService;

    /**
     * Used to turn a user id into a username and, when logins are case-insensitive, to look up the
     * stored spelling of a name.
     */
    @Inject
    private UserService userService;

    /**
     * Gets user group list
     *
     * @param userid user id
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return group list of a given user
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets a user's group list by user id",
                  response = GetGroupsForUserEntity.class)
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid user id") })
    @Path("/{userid:user(\\d+)}/groups")
    public GetGroupsForUserEntity getUserGroupsByUserid(
                @ApiParam(value = "User id", required = true)
                @PathParam("userid") String userid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Group membership is looked up by username, so the id is resolved first. This lookup runs
        // before the permission checks in getUserGroups.
        String forUsername = userService.getUsername(userid, new UserSessionKey[] { sessionKey });
        return getUserGroups(forUsername, userDO, sessionKey, resourceSpace);
    }

    /**
     * Gets user group list
     *
     * @param username user name
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return group list of a given user
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets a user's group list by username",
                  response = GetGroupsForUserEntity.class)
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid user id") })
    @Path("/by-username/{username}/groups")
    public GetGroupsForUserEntity getUserGroupsByUsername(
                @ApiParam(value = "Username", required = true)
                @PathParam("username") String username,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // The name is converted to its stored spelling, as in addUserToGroupByUsername, so a
        // caller asking for their own groups with different letter case is recognised as the caller.
        return getUserGroups(getStoredUsername(username, sessionKey), userDO, sessionKey, resourceSpace);
    }

    /**
     * Gets current logged user group list
     *
     * @param sessionKey session key
     * @param userDO user data object
     * @param resourceSpace API implementation version
     * @return group list of a given user
     * @throws SfApplicationException group data retrieval error
     */
    @GET
    @ApiOperation(value = "Gets current user's group list",
                  response = GetGroupsForUserEntity.class)
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied") })
    @Path("/myself/groups")
    public GetGroupsForUserEntity getMyUserGroups(
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO,
                @Context ResourceSpace resourceSpace) throws SfApplicationException {
        // Passing the caller's own name makes the comparison in getUserGroups match, so no extra
        // permission is required.
        return getUserGroups(userDO.getUsername(), userDO, sessionKey, resourceSpace);
    }

    /**
     * Add a user to a group
     *
     * @param userid user id
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @return empty response
     * @throws SfApplicationException group/user data retrieval error
     */
    @PUT
    @ApiOperation(value = "Add user to a user group by user id",
                  code = 200)
    @ApiResponses(value = { @ApiResponse(code = 200, message = "User is added to the group"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid user/group id") })
    @Path("/{userid:user(\\d+)}/groups/{groupid:group(\\d+)}")
    public Response addUserToGroupByUserid(
                @ApiParam(value = "User id", required = true)
                @PathParam("userid") String userid,
                @ApiParam(value = "Group id", required = true)
                @PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO) throws SfApplicationException {
        // Resolved to a username because addGroupMember takes a username, not an id.
        String forUsername = userService.getUsername(userid, new UserSessionKey[] { sessionKey });
        addUserToGroup(forUsername, groupid, userDO, sessionKey);
        return Response.ok().build();
    }

    /**
     * Add a user to a group
     *
     * @param username user name
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @return empty response
     * @throws SfApplicationException group/user data retrieval error
     */
    @PUT
    @ApiOperation(value = "Add user to a user group by user name",
                  code = 200)
    @ApiResponses(value = { @ApiResponse(code = 200, message = "User is added to the group"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid user name/group id") })
    @Path("/by-username/{username}/groups/{groupid:group(\\d+)}")
    public Response addUserToGroupByUsername(
                @ApiParam(value = "Username", required = true)
                @PathParam("username") String username,
                @ApiParam(value = "Group id", required = true)
                @PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO) throws SfApplicationException {
        addUserToGroup(getStoredUsername(username, sessionKey), groupid, userDO, sessionKey);
        return Response.ok().build();
    }

    private String getStoredUsername(String username, UserSessionKey sessionKey) throws SfApplicationException {
        String forUsername = username;
        ConfigurationDO config = configurationHelperBean.getConfiguration();
        // With case-insensitive login a caller may type "Admin" for a stored "admin". The stored
        // user is fetched so that the stored spelling is used.
        if (config.getAllowCaseInsensitiveLogin()) {
            // Convert to canonical username case
            UserDO forUser = userService.getUserData(username, true, false, false, new UserSessionKey[] { sessionKey });
            // Without that setting the name is used as typed.
            forUsername = forUser.getUsername();
        }
        return forUsername;
    }

    /**
     * Add a user to a group
     *
     * @param groupid group id
     * @param sessionKey session key
     * @param userDO user data object
     * @return empty response
     * @throws SfApplicationException group/user data retrieval error
     */
    @PUT
    @ApiOperation(value = "Add current user to a user group",
                  code = 200)
    @ApiResponses(value = { @ApiResponse(code = 200, message = "User is added to the group"),
                            @ApiResponse(code = 403, message = "Permission denied"),
                            @ApiResponse(code = 404, message = "Invalid user name/group id") })
    @Path("/myself/groups/{groupid:group(\\d+)}")
    public Response addMyselfToGroup(
                @ApiParam(value = "Group id", required = true)
                @PathParam("groupid") String groupid,
                @Context UserSessionKey sessionKey,
                @Context UserDO userDO) throws SfApplicationException {
        // Adding oneself still goes through the ADD_USER check in addUserToGroup. Reading one's
        // own groups is exempt from permission checks, but joining a group is not.
        addUserToGroup(userDO.getUsername(), groupid, userDO, sessionKey);
        return Response.ok().build();
    }

    /**
     * Get user group list
     *
     * @param forUsername user name to get groups for
     * @param callingUser calling user data object
     * @return user group list
     * @throws SfApplicationException group data retrieval error
     */
    private GetGroupsForUserEntity getUserGroups(String forUsername, UserDO callingUser,
            UserSessionKey sessionKey, ResourceSpace resourceSpace) throws SfApplicationException {
        // The comparison is case-sensitive. Reading one's own groups needs no permission, while
        // reading another user's groups needs both user VIEW and group VIEW rights.
        if (!forUsername.equals(callingUser.getUsername())) {
            checkGeneralPermission(callingUser.getUsername(), UserType.CATEGORY_VIEW.VIEW, sessionKey);
            checkGeneralPermission(callingUser.getUsername(), GroupType.CATEGORY_VIEW.VIEW, sessionKey);
        }
        GroupList grpList = groupService.getUserGroups(forUsername, new UserSessionKey[] { sessionKey });
        return GetGroupsForUserEntity.fromGroupList(forUsername, grpList, resourceSpace.getVersionNumber());
    }

    /**
     * Add user to group
     *
     * @param forUsername user name to be added to a given group
     * @param groupId group id
     * @param callingUser calling user data object
     * @throws SfApplicationException group data retrieval error
     */
    private void addUserToGroup(String forUsername, String groupId, UserDO callingUser,
            UserSessionKey sessionKey) throws SfApplicationException {
        // The same permission applies whichever user is being added, including the caller.
        checkGeneralPermission(callingUser.getUsername(), GroupType.CATEGORY_EDIT.ADD_USER, sessionKey);
        // groupId has already matched the "group" plus digits path pattern by the time it reaches
        // here.
        groupService.addGroupMember(new GroupKey(groupId), forUsername, new UserSessionKey[] { sessionKey });
    }

}
