/*
 * Turns a group's member list into an unpaged collection of user entities, each carrying a DELETE
 * "remove" link, with a self link for the group's membership resource. fromGroupMemberList walks
 * the list and converts each member through GetUserEntity.fromUserRow. It then attaches the
 * collection-level links from getLinks.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.GroupMembershipController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.user.UserRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * The members of a group.
 */
@ApiModel(value = "Group members", description = "Group member collection")
@EntityVersion(1)
public class GetGroupMembersEntity extends UnpagedEntityCollection<GetUserEntity> {
    public GetGroupMembersEntity(
            Collection<GetUserEntity> items) {
        super(items);
    }

    public static GetGroupMembersEntity fromGroupMemberList(
            String groupId,
            GroupMemberList list, int resourceVersion) {
        Collection<GetUserEntity> entities = new ArrayList<GetUserEntity>();
        for (Object memberObj : list) {
            // Each element must be a UserRow; anything else throws ClassCastException.
            UserRow memberRow = (UserRow) memberObj;
            GetUserEntity entity = GetUserEntity.fromUserRow(
                    memberRow, false, resourceVersion);
            String removeMemberLinkName = "remove";
            // A remove link already supplied by fromUserRow is kept. Otherwise one is built to
            // GroupMembershipController.removeMember with the group id and the member's username,
            // and its href is re-added with the DELETE method.
            if (!entity.getLinks().containsKey(removeMemberLinkName)) {
                Link removeMemberLink = Link.toMethod(
                        GroupMembershipController.class, "removeMember",
                        new Object[]{groupId, entity.getUsername()});
                entity.getLinks().add(
                        removeMemberLinkName,
                        removeMemberLink.getHref(), "DELETE");
            }
            entities.add(entity);
        }
        GetGroupMembersEntity result = new GetGroupMembersEntity(entities);
        result.links = getLinks(groupId);
        return result;
    }
    private static LinkMap getLinks(String groupId) {
        UriBuilder pathBuilder = UriBuilder.fromResource(GroupMembershipController.class);
        // The resource template is expanded with groupId, and only the resulting path is kept for
        // the self link.
        UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(groupId).getPath());
        LinkMap links = new LinkMap();
        Link selfLink = new Link("~" + uriBuilder.build().toString(), false);
        links.add("self", selfLink);
        return links;
    }
}
