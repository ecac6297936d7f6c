/*
 * Builds the JSON collection of projects that belong to one project group. fromProjectList turns
 * each ProjectRow into a GetProjectGroupAssociationEntity and gives it three links: one to the
 * group, one to the project, and a DELETE link that removes the project from the group. It then
 * sets collection-level self and add links built from the ProjectGroupMembershipController
 * resource path.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupMembershipController;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.hypermedia.UnpagedEntityCollection;
import com.jalvinex.sf.server.services.core.ProjectList;
import com.jalvinex.sf.server.services.core.ProjectRow;

import io.swagger.annotations.ApiModel;

import java.util.ArrayList;
import java.util.Collection;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "Project group associations", description = "Project group association collection")
@EntityVersion(1)
public class GetProjectGroupAssociationsEntity extends UnpagedEntityCollection<GetProjectGroupAssociationEntity> {
	public GetProjectGroupAssociationsEntity(
			Collection<GetProjectGroupAssociationEntity> items) {
		super(items);
	}

	public static GetProjectGroupAssociationsEntity fromProjectList(String projectGroupId,
			ProjectList projectList, int resourceVersion) {
		Collection<GetProjectGroupAssociationEntity> projects = new ArrayList<GetProjectGroupAssociationEntity>();
        // ProjectList yields plain Objects; each must be a ProjectRow or the cast throws
        // ClassCastException. An empty list yields an empty collection that still gets its self
        // and add links.
        for (Object projObj : projectList) {
           ProjectRow row = (ProjectRow) projObj;
           GetProjectGroupAssociationEntity entity = GetProjectGroupAssociationEntity.fromProjectRow(row, resourceVersion);

           // Add link to the project group
           String projectGroupLinkName = "projectGroup";
   			// Each link is added only if its name is absent from the map, so a link of that name
   			// already present is left untouched.
   			if (!entity.getLinks().containsKey(projectGroupLinkName)) {
   				Link projectGroupLink = Link
   						.toMethod(ProjectGroupController.class, "getItem", projectGroupId);
   				entity.getLinks().add(projectGroupLinkName, projectGroupLink);
   			}

           // Add project link
           String projectLinkName = "project";
           if (!entity.getLinks().containsKey(projectLinkName)) {
        	   Link projectLink = Link.toMethod(ProjectController.class, "getItem", row.getId().getGuid());
        	   entity.getLinks().add(projectLinkName, projectLink);
           }

           // Add remove project link
           String removeProjectLinkName = "remove";
           if (!entity.getLinks().containsKey(removeProjectLinkName)) {
        	   Link removeProjectLink = Link.toMethod(ProjectGroupMembershipController.class,
        			   "removeProjectFromGroup", projectGroupId, row.getId().getGuid());
        	   entity.getLinks().add(removeProjectLinkName, removeProjectLink.getHref(), "DELETE");
           }

           projects.add(entity);
		}
		GetProjectGroupAssociationsEntity result = new GetProjectGroupAssociationsEntity(projects);

		// Only the resource's class-level path is used; the hrefs below are built by string
		// concatenation on it, with a ~ prefix.
		UriBuilder pathBuilder = UriBuilder.fromResource(ProjectGroupMembershipController.class);
		UriBuilder uriBuilder = UriBuilder.fromPath(pathBuilder.build().getPath());
		
		LinkMap links = new LinkMap();
		// With a resource path /base and group id g1, this gives ~/base/g1/projects; the add link
		// appends the literal template {projectid} and is sent with PUT.
		Link selfLink = new Link("~" + uriBuilder.build().toString() + "/" + projectGroupId +"/projects", false);
		links.add("self", selfLink);
		
		Link addLink = new Link("~" + uriBuilder.build().toString() + "/" + projectGroupId 
			+ "/projects/{projectid}", "PUT", true);
		links.add("add",addLink );
		
		// Assigns the collection's links directly once the collection has been constructed.
		result.links = links;
		
		return result;
	}
}
