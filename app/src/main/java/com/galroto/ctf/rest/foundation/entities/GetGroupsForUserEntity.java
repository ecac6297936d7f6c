/*
 * Turns the groups a user belongs to into an unpaged collection of group entities, each with a
 * DELETE "remove" link, plus a self link. It mirrors the group-members collection from the other
 * side. The same removeMember call is targeted, but here the group id varies per item and the
 * username is fixed.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.GroupMembershipController;
import com.galroto.ctf.rest.foundation.controller.UserGroupMembershipController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.group.GroupList;
import com.jalvinex.sf.server.services.group.GroupRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * A groups list for a user.
 */
@ApiModel(value = "User's Groups", description = "User's group list")
@EntityVersion(1)
public class GetGroupsForUserEntity extends UnpagedEntityCollection<GetUserGroupEntity> {
    public GetGroupsForUserEntity(Collection<GetUserGroupEntity> items) {
        super(items);
    }

    public static GetGroupsForUserEntity fromGroupList(
            String username,
            GroupList grpList, int resourceVersion) {
        Collection<GetUserGroupEntity> entities = new ArrayList<GetUserGroupEntity>();
        for (Object grpObj : grpList) {
            // Each element must be a GroupRow, or the cast throws ClassCastException.
            GroupRow grpRow = (GroupRow) grpObj;
            GetUserGroupEntity entity = GetUserGroupEntity.fromGroupRow(
                    grpRow, resourceVersion);
            String removeMemberLinkName = "remove";
            if (!entity.getLinks().containsKey(removeMemberLinkName)) {
                // Arguments are the group id, then the username, matching the order used when
                // listing a group's members.
                Link removeMemberLink = Link.toMethod(
                    GroupMembershipController.class, "removeMember",
                    new Object[]{entity.getId(), username});
                entity.getLinks().add(
                        removeMemberLinkName, removeMemberLink.getHref(), "DELETE");
            }
            entities.add(entity);
        }
        GetGroupsForUserEntity result = new GetGroupsForUserEntity(entities);
        result.links = getLinks(username);
        return result;
    }
    private static LinkMap getLinks(String username) {
        UriBuilder pathBuilder = UriBuilder.fromResource(UserGroupMembershipController.class);
        // The UserGroupMembershipController path is built with no template values, then the
        // by-username segment and groups suffix are appended. For username "u1" the link ends in
        // /by-username/u1/groups.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath());
        LinkMap links = new LinkMap();
        Link selfLink = new Link("~" + uriBuilder.build().toString() + "/by-username/" + username + "/groups", false);
        links.add("self", selfLink);
        return links;
    }
}
