/*
 * Turns project group membership rows from the service layer into an unpaged collection of member
 * entities, each carrying navigation links. fromProjectMemberList handles the general member list
 * and marks a member as admin when its username also appears in a supplied admins collection.
 * fromUserList handles the admins list itself, so its result can serve as that admins argument.
 * Both paths give each item "projectGroup", "user" and DELETE "remove" links, and both give the
 * collection "self" and "add" links. A link is added to an item only when the item has no link of
 * that name yet.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectGroupController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupMembershipController;
import com.galroto.ctf.rest.foundation.controller.UserController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

/**
 * The project group members entity class represents the list of members
 * associated with a particular project group.
 */

public class GetProjectGroupMembersEntity extends UnpagedEntityCollection<GetProjectGroupMemberEntity> {
    public GetProjectGroupMembersEntity(Collection<GetProjectGroupMemberEntity> items) {
        super(items);
    }

    /**
     * Constructs project group member entity objects from list of project members
     * @param projectGroupId Project group id
     * @param memberList List of project members
     * @param admins Project group admins, used to flag admin members
     * @param resourceVersion Entity version
     * @return GetProjectGroupMembersEntity
     */
    public static GetProjectGroupMembersEntity fromProjectMemberList(String projectGroupId, ProjectMemberList memberList,
            GetProjectGroupMembersEntity admins, int resourceVersion) {
        Collection<GetProjectGroupMemberEntity> members = new ArrayList<>();
        for (Object prjMemberObj : memberList) {
        	ProjectMemberRow row = (ProjectMemberRow) prjMemberObj;
        	// The admins argument must be non-null because isMember iterates its items. Each row
        	// causes a full scan of the admins, so the work grows as members times admins.
        	boolean admin = isMember(admins, row.getUsername());
        	// The admin flag is decided before conversion and passed in, so the member entity
        	// knows its role from the start.
        	GetProjectGroupMemberEntity entity = GetProjectGroupMemberEntity.fromProjectMemberRow(row, admin, resourceVersion);
        	addLinks(entity, projectGroupId, row.getUsername());
        	
        	String removeMemberLinkName = "remove";
        	// The remove link is added only if the converted entity lacks one. Only the href of
        	// the method link is kept, and DELETE is given as the method.
        	if (!entity.getLinks().containsKey(removeMemberLinkName)) {
        		Link removeMemberLink = Link.toMethod(ProjectGroupMembershipController.class, "removeProjectGroupMember", projectGroupId, entity.getUsername());
        		entity.getLinks().add(removeMemberLinkName, removeMemberLink.getHref(), "DELETE");
        	}
            members.add(entity);
        }

        GetProjectGroupMembersEntity result = new GetProjectGroupMembersEntity(members);
        // This assignment replaces the collection's links with the self and add pair for the
        // "members" endpoint.
        result.links = getLinks(projectGroupId, "members");
        return result;
    }

    public static GetProjectGroupMembersEntity fromUserList(String projectGroupId, UserList userList,
            int resourceVersion) {
        Collection<GetProjectGroupMemberEntity> members = new ArrayList<>();
        for (Object userObj : userList) {
            UserRow row = (UserRow) userObj;
            GetProjectGroupMemberEntity entity = GetProjectGroupMemberEntity.fromUserRow(row, resourceVersion);
            addLinks(entity, projectGroupId, row.getUsername());
        	
        	String removeMemberLinkName = "remove";
        	// This loop points "remove" at removeProjectGroupAdmin rather than
        	// removeProjectGroupMember, matching the "admins" endpoint used for this collection's
        	// links.
        	if (!entity.getLinks().containsKey(removeMemberLinkName)) {
        		Link removeMemberLink = Link.toMethod(ProjectGroupMembershipController.class, "removeProjectGroupAdmin", projectGroupId, entity.getUsername());
        		entity.getLinks().add(removeMemberLinkName, removeMemberLink.getHref(), "DELETE");
        	}
            members.add(entity);
        }

        GetProjectGroupMembersEntity result = new GetProjectGroupMembersEntity(members);
        result.links = getLinks(projectGroupId, "admins");
        return result;
    }
	
	/**
	 * The controller's resource path is reduced to a bare path, and the group id and endpoint
	 * segment are appended to it. For example, with base path P, group "g1" and endpoint
	 * "members", self becomes "~P/g1/members" and add becomes the PUT link
	 * "~P/g1/members/{username}". In the add link, {username} stays an unexpanded placeholder.
	 */
	private static LinkMap getLinks(String projectGroupId, String endpoint) {
		UriBuilder pathBuilder = UriBuilder.fromResource(ProjectGroupMembershipController.class);
		UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath());
		LinkMap links = new LinkMap();
		Link selfLink = new Link("~"+uriBuilder.build() + "/" + projectGroupId + "/" +endpoint, false);
		links.add("self", selfLink);
		Link addLink = new Link("~"+uriBuilder.build() + "/" + projectGroupId + "/" + endpoint + "/{username}", "PUT", true);
		links.add("add", addLink);
        return links;
	}

    /**
     * The comparison uses exact, case-sensitive String.equals on usernames and stops at the first
     * match. An empty collection returns false for everyone.
     */
    private static boolean isMember(GetProjectGroupMembersEntity entity, String username) {
        for (GetProjectGroupMemberEntity memberEntity : entity.getItems()) {
            if (memberEntity.getUsername().equals(username)) {
                return true;
            }
        }
        return false;
    }
    private static void addLinks(GetProjectGroupMemberEntity entity, String projectGroupId, String username) {
        // Links of the same name that the entity already carries are left in place. Only missing
        // links are created, with the group link pointing at ProjectGroupController.getItem.
        String projectGroupLinkName = "projectGroup";
        if (!entity.getLinks().containsKey(projectGroupLinkName)) {
            Link projectGroupLink = Link.toMethod(ProjectGroupController.class, "getItem", projectGroupId);
            entity.getLinks().add(projectGroupLinkName, projectGroupLink);
        }
     
        String userLinkName = "user";
        if (!entity.getLinks().containsKey(userLinkName)) {
            Link userLink = Link.toMethod(UserController.class, "getItemByUsername", username);
            entity.getLinks().add(userLinkName, userLink);
        }
    }
}
