/*
 * Builds project member collections with per-member DELETE "remove" links. fromProjectMemberList
 * pages an in-memory member list by offset and count and adds self, next and previous links. Those
 * links are made by expanding the caller's URI template with the project id. fromUserList wraps
 * every user row in a single unpaged result whose self link points at the getProjectAdmins
 * controller method.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectMembershipController;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.PagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectMemberList;
import com.jalvinex.sf.server.services.core.ProjectMemberRow;
import com.jalvinex.sf.server.services.user.UserList;
import com.jalvinex.sf.server.services.user.UserRow;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.ws.rs.HttpMethod;
import javax.ws.rs.core.UriBuilder;

/**
 * The project members entity class represents the list of project members
 * associated with a particular project.
 */

public class GetProjectMembersEntity extends PagedEntityCollection<GetProjectMemberEntity> {
	/**
	 * This is a fixed, unmodifiable list of the four field names accepted for sorting members; any
	 * attempt to change it throws UnsupportedOperationException.
	 */
	public static final List<String> PROJECT_MEMBERS_SORTING_ALLOWED_FIELDS = Collections
			.unmodifiableList(Arrays.asList("id", "username", "fullName", "email"));

	public GetProjectMembersEntity(Collection<GetProjectMemberEntity> items, int offset, int pageSize, int total) {
		super(items, offset, pageSize, total);
	}

	/**
	 * Constructs project member entity objects from list of project members
	 * 
	 * @param uriBuilder
	 *            Builder for the collection path
	 * @param projectId
	 *            Project id
	 * @param memberList
	 *            List of project members
	 * @param offset
	 *            Page offset
	 * @param count
	 *            Page size, negative for all
	 * @param resourceVersion
	 *            Entity version
	 * @return GetProjectMembersEntity
	 */
	public static GetProjectMembersEntity fromProjectMemberList(UriBuilder uriBuilder, String projectId,
			ProjectMemberList memberList, int offset, int count, int resourceVersion) {
		Collection<GetProjectMemberEntity> members = new ArrayList<>();
		int total = memberList.size();
		// The offset is clamped into 0..total before the negative count is replaced. This order is
		// harmless, since the clamp does not depend on count. For example, with total 7, offset 9
		// becomes 7 and the page is empty.
		int useOffset = offset < 0 ? 0 : offset >= total ? total : offset;

		if (count < 0) {
			count = total;
		}
		// Trimmed to the rows remaining. With total 7, offset 5 and count 10, useCount is 2.
		int useCount = count > total - useOffset ? total - useOffset : count;

		if (useCount > 0) {
			int startIndex = useOffset;
			int endIndex = useOffset + useCount;
			for (int i = startIndex; i < endIndex; i++) {
				ProjectMemberRow row = (ProjectMemberRow) memberList.get(i);
				GetProjectMemberEntity entity = GetProjectMemberEntity.fromProjectMemberRow(row, resourceVersion);

				String removeMemberLinkName = "remove";
				// The remove link targets removeProjectMember with the project id and the member's
				// username. It is added only if the converted entity does not already have one.
				if (!entity.getLinks().containsKey(removeMemberLinkName)) {
					Link removeMemberLink = Link.toMethod(ProjectMembershipController.class, "removeProjectMember",
							projectId, entity.getUsername());
					entity.getLinks().add(removeMemberLinkName, removeMemberLink.getHref(), HttpMethod.DELETE);
				}
				members.add(entity);
			}
		}

		GetProjectMembersEntity result = new GetProjectMembersEntity(members, useOffset, useCount, total);
		// The self link reports the clamped offset and count, not the values the caller asked for.
		Link selfLink = getLink(uriBuilder, projectId, useOffset, useCount);
		result.getLinks().addSelf(selfLink);

		boolean hasNextLink = useCount > 0 && (useOffset + useCount < total);
		if (hasNextLink) {
			int nextOffset = useOffset + useCount;
			int nextCount = useCount;
			Link nextLink = getLink(uriBuilder, projectId, nextOffset, nextCount);
			result.getLinks().add("next", nextLink);
		}
		
		boolean hasPrevLink = useOffset > 0;
		if (hasPrevLink) {
			// As in the group list, going back uses the requested count. With offset 2 and count
			// 5, prevOffset is -3, so the link becomes offset 0 with count 2.
			int prevOffset = useOffset - count;
			int prevCount = count;
			if (prevOffset < 0) {
				prevOffset = 0;
				prevCount = useOffset;
			}
			Link prevLink = getLink(uriBuilder, projectId, prevOffset, prevCount);
			result.getLinks().add("previous", prevLink);
		}
		return result;
	}

	public static GetProjectMembersEntity fromUserList(String projectId, UserList memberList, int resourceVersion) {
		Collection<GetProjectMemberEntity> members = new ArrayList<>();
		for (Object prjMemberObj : memberList) {
			UserRow row = (UserRow) prjMemberObj;
			GetProjectMemberEntity entity = GetProjectMemberEntity.fromUserRow(row, resourceVersion);

			String removeMemberLinkName = "remove";
			if (!entity.getLinks().containsKey(removeMemberLinkName)) {
				Link removeMemberLink = Link.toMethod(ProjectMembershipController.class, "removeProjectMember",
						projectId, entity.getUsername());
				entity.getLinks().add(removeMemberLinkName, removeMemberLink.getHref(), HttpMethod.DELETE);
			}

			members.add(entity);
		}
		// The whole list is one page starting at 0, with total equal to its size. A page size of
		// -1 follows the "negative for all" convention used for count.
		GetProjectMembersEntity result = new GetProjectMembersEntity(members, 0, -1, members.size());
		// The self link goes to ProjectMembershipController.getProjectAdmins for this project,
		// replacing any links set by the constructor.
		result.links = getLinks(projectId, "getProjectAdmins");
		return result;
	}

	private static LinkMap getLinks(String projectId, String linkMethod) {
		LinkMap links = new LinkMap();
		links.addSelf(Link.toMethod(ProjectMembershipController.class, linkMethod, projectId));
		return links;
	}

	private static Link getLink(UriBuilder pathBuilder, String projectId, int offset, int count) {
		// The builder's path template is expanded with projectId, and only the bare path is kept.
		// The offset and count query parameters are then appended, with no sortby.
		UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build(projectId).getPath())
				.queryParam("offset", offset).queryParam("count", count);
		return new Link("~" + uriBuilder.build().toString());
	}
}
