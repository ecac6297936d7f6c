/*
 * Paged list of a team's members, with self, next and previous links. fromUserList clamps the
 * requested window to the UserList and converts each row in it through
 * GetTeamMemberEntity.fromUserRow. It builds links from the TeamController resource path and
 * passes the team id as a query parameter rather than in the path.
 */
package com.galroto.ctf.rest.team.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.galroto.ctf.rest.team.controller.TeamController;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(description = "Model for showing list of users in teams", value = "GetUsersInTeam")
@EntityVersion(1)
public class GetTeamMembersEntity extends PagedEntityCollection<GetTeamMemberEntity> {

    public GetTeamMembersEntity(final Collection<GetTeamMemberEntity> items, final int offset, final int pageSize, final int total) {
        super(items, offset, pageSize, total);
    }

    /**
     * A negative count selects every member. For example, total 3, offset 5 and count 10 clamp to
     * useOffset 3 and useCount 0. That gives no items and no next link, plus a previous link with
     * offset 0 and count 3.
     */
    public static GetTeamMembersEntity fromUserList(UserList list, String teamId, int offset, int count, int version) {
        Collection<GetTeamMemberEntity> members = new ArrayList<GetTeamMemberEntity>();

        int total = list.size();
        if (count < 0) {
            count = total;
        }

        int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;
        int useCount = count > total - useOffset ? total - useOffset : count;

        if (useCount > 0) {
            int startIndex = useOffset;
            int endIndex = useOffset + useCount;
            for (int i = startIndex; i < endIndex; i++) {
                // The cast expects every element in the window to be a UserRow; any other type
                // throws ClassCastException.
                UserRow userRow = (UserRow) list.get(i);
                GetTeamMemberEntity entity = GetTeamMemberEntity.fromUserRow(userRow, version);
                members.add(entity);
            }
        }
        GetTeamMembersEntity result = new GetTeamMembersEntity(members, useOffset, useCount, total);

        UriBuilder uriBuilder = UriBuilder.fromResource(TeamController.class);

        // self
        Link selfLink = getLink(uriBuilder, teamId, useOffset, useCount);
        result.getLinks().addSelf(selfLink);

        // next
        boolean hasNextLink = useCount > 0 && useOffset + useCount < total;
        if (hasNextLink) {
            int nextOffset = useOffset + useCount;
            int nextCount = useCount;
            Link nextLink = getLink(uriBuilder, teamId, nextOffset, nextCount);
            result.getLinks().add("next", nextLink);
        }
        // previous
        boolean hasPrevLink = useOffset > 0;
        if (hasPrevLink) {
            // Steps back by the requested count, not the clamped one. When that goes below zero,
            // the link covers only the items before useOffset.
            int prevOffset = useOffset - count;
            int prevCount = count;

            if (prevOffset < 0) {
                prevOffset = 0;
                prevCount = useOffset;
            }

            Link prevLink = getLink(uriBuilder, teamId, prevOffset, prevCount);
            result.getLinks().add("previous", prevLink);
        }

        return result;
    }

    /**
     * build() is called with no values, so it throws IllegalArgumentException if the resource path
     * contains template variables. teamId, offset and count go into the query, and the URI is
     * prefixed with ~.
     */
    private static Link getLink(UriBuilder pathBuilder, String teamId, int offset, int count) {
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath())
                .queryParam("teamId", teamId)
                .queryParam("offset", offset)
                .queryParam("count", count);
        return new Link("~" + uriBuilder.build().toString());
    }
}
