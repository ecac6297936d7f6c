/*
 * Produces the member list and owner details for one team id. execute fetches the members' basic
 * data and the team record with the caller's session id. It turns the members into SimpleUser
 * entries sorted by full name and looks up the owner among those same members. On success the
 * response carries both and the Success type. If either lookup throws NoSuchObjectException or
 * PermissionDeniedException, the response instead carries InvalidTeamException and the id of a
 * stored session message.
 */
package com.galroto.ctf.saturn.client.apps.team;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.users.SimpleUser;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.apache.struts.action.ActionError;

@Dependent
public class ViewTeamMembers implements Command<ViewTeamMembersRequest, ViewTeamMembersResponse> {

    @Inject
    private TeamService            teamService;

    @Override
    public Class<ViewTeamMembersRequest> getInputClass() {
        return ViewTeamMembersRequest.class;
    }

    @Override
    public ViewTeamMembersResponse execute(final UserSessionKey userSessionKey,
            final UserDO currentUserData,
            final ViewTeamMembersRequest viewTeamMembersRequest, final Session session) {

        final ViewTeamMembersResponse viewTeamMembersResponse = new ViewTeamMembersResponse();
        try {
            // With no current user the method returns null before calling any service, so callers
            // must handle a null response as well as the typed ones.
            if (currentUserData == null) {
                return null;
            }

            final String teamId = viewTeamMembersRequest.getTeamId();
            // This Iterable is walked twice, by getSimpleUserList and by getTeamOwnerInfo, so it
            // must allow repeated iteration.
            final Iterable<User> teamMembersList = teamService.getBasicDataOfTeamMembers(
                    teamId, new String[] {userSessionKey.getGuid()});
            final Team teamDetails = teamService.getTeamData(teamId,
                    new String[] {userSessionKey.getGuid()});
            final List<SimpleUser> userList = getSimpleUserList(teamMembersList);
            final Map teamOwnerInfo = getTeamOwnerInfo(teamMembersList,
                    teamDetails.getTeamOwnerSurrogateId());
            viewTeamMembersResponse.setTeamMembershipList(userList);
            viewTeamMembersResponse.setTeamOwnerInfo(teamOwnerInfo);
            viewTeamMembersResponse.setResponseType(ViewTeamMembersResponseType.Success);
            return viewTeamMembersResponse;
        } catch (final NoSuchObjectException | PermissionDeniedException npe) {
            viewTeamMembersResponse.setResponseType(ViewTeamMembersResponseType.InvalidTeamException);
            // Stores the error, under its message key, in the session and keeps only the returned
            // id in the response.
            viewTeamMembersResponse.setMessageId(
                    SessionMessages.storeSessionMessage(session,
                            new ActionError("invalid.team.message.error")));
            return viewTeamMembersResponse;
        }
    }

    /**
     * Copies the username and full name of each member, then sorts case-insensitively by full
     * name, so "alice" comes before "Bob".
     */
    private List<SimpleUser> getSimpleUserList(final Iterable<User> userList) {
        final List<SimpleUser> simpleUserList = new ArrayList<SimpleUser>();
        for (final User user : userList) {
            final SimpleUser simpleUser = new SimpleUser();
            simpleUser.setUsername(user.getUsername());
            simpleUser.setFullName(user.getFullName());
            simpleUserList.add(simpleUser);
        }
        // Sort list by fullname of all users
        Collections.sort(simpleUserList, new Comparator<SimpleUser>() {
            @Override
            public int compare(final SimpleUser user1, final SimpleUser user2) {
                return user1.getFullName().compareToIgnoreCase(user2.getFullName());
            }
        });

        return simpleUserList;
    }

    /**
     * Returns a map with keys fullName and userName for the first member whose surrogate id equals
     * the owner's. A zero id returns an empty map at once, and an owner who is not among the
     * members also yields an empty map.
     */
    private Map getTeamOwnerInfo(final Iterable<User> userList, final int teamOwnerSurrogateId) {
        final Map teamOwnerInfo = new HashMap();
        if (teamOwnerSurrogateId == 0) {
            return teamOwnerInfo;
        }
        for (final User user : userList) {
            if (user.getSurrogateId() == teamOwnerSurrogateId) {
                teamOwnerInfo.put("fullName", user.getFullName());
                teamOwnerInfo.put("userName", user.getUsername());
                break;
            }
        }
        return teamOwnerInfo;
    }
}
