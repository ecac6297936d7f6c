/*
 * Exposes REST endpoints that list, add and remove members of a user group, where the group id in
 * the path must be "group" followed by digits. Each endpoint first checks a site-wide group
 * permission for the calling user, taken from the request context, through the inherited helpers.
 * It then calls the group service with the caller's session key. Adding a member also requires the
 * target user to be active, and that check runs before the permission check.
 */
package com.galroto.ctf.rest.foundation.controller;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.group.service.GroupService;
import com.galroto.ctf.rest.foundation.entities.GetGroupMembersEntity;
import com.galroto.ctf.rest.hypermedia.ResourceSpace;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.user.UserStatus;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.GroupType;
import com.jalvinex.sf.server.types.UserSessionKey;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;
import io.swagger.annotations.ApiResponse;
import io.swagger.annotations.ApiResponses;

import javax.inject.Inject;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.PUT;
import javax.ws.rs.Path;
import javax.ws.rs.PathParam;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

@Api(value = "User Group Membership", produces = MediaType.APPLICATION_JSON, consumes = MediaType.APPLICATION_JSON)
@Path("/groups/{groupid:group(\\d+)}/members")
public class GroupMembershipController extends FoundationController {

    @Inject
    private GroupService groupService;
    
    /**
     * This field has the same name as the protected one inherited from FoundationController and
     * hides it inside this class; checkUserActiveStatus uses this one.
     */
    @Inject
    private UserService userService;
    
    @GET
    @ApiOperation(value="Gets usergroup members")
    @ApiResponses(value = { @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid group identifier")})
    public GetGroupMembersEntity getUserGroupMembers(@PathParam("groupid") String groupid, 
                                                     @Context UserSessionKey sessionKey,
                                                     @Context UserDO userDO,
                                                     @Context ResourceSpace resourceSpace) throws SfApplicationException {
        
        // View permission is checked at the root project path, not against the particular group.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_VIEW.VIEW, sessionKey);
        GroupMemberList memberList = groupService.getGroupMembers(new GroupKey(groupid), new UserSessionKey[] { sessionKey });
        // The API version number from the resource space is passed into the entity along with the
        // group id and member list.
        return GetGroupMembersEntity.fromGroupMemberList(groupid, memberList, resourceSpace.getVersionNumber());
    }
    
    @PUT
    @ApiOperation(value="Adds a user to usergroup", nickname="addUserGroupMember", code = 200)
    @ApiResponses(value = { @ApiResponse(code = 200, message = "User is added to the group succesfully"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid user id/group identifier")})
    @Path("/{username}")
    public Response addMember(@PathParam("groupid") String groupid, 
                                               @PathParam("username") String username,
                                               @Context UserSessionKey sessionKey,
                                               @Context UserDO userDO) throws SfApplicationException {
        
        // Runs before the permission check, so a target user who is not active is rejected even
        // when the caller lacks ADD_USER permission.
        checkUserActiveStatus(username, sessionKey);
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_EDIT.ADD_USER, sessionKey);
        groupService.addGroupMember(new GroupKey(groupid), username, new UserSessionKey[] { sessionKey });
        // Success returns 200 with an empty body.
        return Response.ok().build();
    }
    
    @DELETE
    @ApiOperation(value="Removes a user from usergroup", nickname="removeUserGroupMember", code = 204)
    @ApiResponses(value = { @ApiResponse(code = 204, message = "User is removed from the group"),
            @ApiResponse(code = 403, message = "Permission denied"),
            @ApiResponse(code = 404, message = "Invalid group identifier")})
    @Path("/{username}")
    public Response removeMember(@PathParam("groupid") String groupid, 
                                               @PathParam("username") String username,
                                               @Context UserSessionKey sessionKey,
                                               @Context UserDO userDO) throws SfApplicationException {
        
        // Unlike addMember, removal does not check the target user's status, so inactive users can
        // still be removed.
        checkGeneralPermission(userDO.getUsername(), GroupType.CATEGORY_EDIT.REMOVE_USER, sessionKey);
        groupService.removeGroupMember(new GroupKey(groupid), username, new UserSessionKey[] { sessionKey });
        // Success returns 204 with no body.
        return Response.noContent().build();
    }

    /**
     * Throws InvalidUsernameException unless the named user's status value equals the active
     * status value.
     */
    private void checkUserActiveStatus(String username, UserSessionKey sessionKey) throws InvalidUsernameException {
        UserDO userData = userService.getUserData(username, new UserSessionKey[] { sessionKey });
        // Defaults to empty so a user with no status does not cause a null dereference in the
        // comparison below.
        String userStatus = "";
        if(userData.getStatus() != null){
            userStatus = userData.getStatus().getValue();
        }
        
        if(!userStatus.equals(UserStatus.ACTIVE.getValue())){
            // The message joins the username, a space and the status value.
            throw new InvalidUsernameException(username + " " + userStatus, true);
        }
        
    }
    
}
