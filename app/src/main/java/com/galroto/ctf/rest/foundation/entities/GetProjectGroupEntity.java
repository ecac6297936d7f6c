/*
 * Carries a project group as a versioned JSON resource: id, path, title, description and creation
 * date, with links. Its factories read a ProjectDO or a DetailedProjectRow, pass null links to the
 * constructor and call closeAsVersion. That method accepts only version 1 and fills in the group's
 * standard links from getLinks when none are present. Those links point at ProjectGroupController
 * for the group itself and at ProjectGroupMembershipController for the group's project list.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectGroupController;
import com.galroto.ctf.rest.foundation.controller.ProjectGroupMembershipController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.core.DetailedProjectRow;
import com.jalvinex.sf.server.services.core.ProjectDO;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

@ApiModel(value = "Project group", description = "Project group")
@JsonTypeName("project-group")
@EntityVersion(1)
public class GetProjectGroupEntity extends AbstractEntity {
	private final String id;
	private final int version;
	private final String path;
	private final String title;
	private final String description;
	private final Date dateCreated;

	/**
	 * Shared by Jackson and the factories; null or empty links are replaced only later, in
	 * closeAsVersion.
	 */
	@JsonCreator
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public GetProjectGroupEntity(@JsonProperty("id") String id,
			@JsonProperty("version") int version,
			@JsonProperty("path") String path,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,
			@JsonProperty("dateCreated") Date dateCreated,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.version = version;
		this.path = path;
		this.title = title;
		this.description = description;
		this.dateCreated = dateCreated;
	}
	
	/**
	 * Returns the ID of the project group.
	 * @return the ID of the project group.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		return this.id;
	}

	/**
	 * The JSON id comes from here because getId is ignored; a null id stays null.
	 */
	@ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
	@JsonProperty("id")
	public String getJsonSafeId() {
		return (id == null ? null : id.toString());
	}

	/**
	 * Hidden from JSON, so the -1 set by fromProjectRow is never exposed.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public int getVersion() {
		return this.version;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("path")
	public String getPath() {
		return this.path;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("title")
	public String getTitle() {
		return this.title;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("dateCreated")
	@SuppressFBWarnings(value = "EI_EXPOSE_REP")
	public Date getDateCreated() {
		return dateCreated;
	}

	/**
	 * Returns a new instance for version 1 and throws IllegalArgumentException for any other
	 * value. Existing non-empty links survive; otherwise getLinks builds them from the id.
	 */
	public GetProjectGroupEntity closeAsVersion(int version) {
		if (version == 1) {

			GetProjectGroupEntity result = new GetProjectGroupEntity(
					getId(),
							getVersion(),
							getPath(),
							getTitle(),
							getDescription(),
							getDateCreated(),
							links != null && !links.isEmpty() ? links : getLinks(getId(), version));

			return result;
		}
		throw new IllegalArgumentException();
	}
	
	/**
	 * The ProjectDO's created date becomes dateCreated; its id and path must be non-null or a
	 * NullPointerException follows.
	 */
	public static GetProjectGroupEntity fromProjectDO(ProjectDO prjDo,
			int version) {
		GetProjectGroupEntity result = new GetProjectGroupEntity(
				prjDo.getId().getGuid(), prjDo.getVersion(), prjDo.getPath()
						.getPathString(), prjDo.getTitle(),
				prjDo.getDescription(), prjDo.getCreatedDate(), null);
		return result.closeAsVersion(version);
	}
	
	/**
	 * Takes a DetailedProjectRow, which has no version, so -1 is stored in its place.
	 */
	public static GetProjectGroupEntity fromProjectRow(
			DetailedProjectRow row, int version) {
		GetProjectGroupEntity result =
			new GetProjectGroupEntity(
					row.getId().getGuid(),
					-1, // no version info available
					row.getPath().getPathString(),
					row.getTitle(),
					row.getDescription(),
					row.getDateCreated(),
					null
			);
		return result.closeAsVersion(version);
	}

	/**
	 * Yields four links: self to ProjectGroupController.getItem, and projects to the membership
	 * listing. delete and update reuse the self href with DELETE and PATCH, so deleting and
	 * updating target the same URL as reading.
	 */
	public static LinkMap getLinks(String id, int version) {
		LinkMap result = new LinkMap();
		result.addSelf(Link.toMethod(ProjectGroupController.class, "getItem",
				id));
		result.add("projects", Link.toMethod(ProjectGroupMembershipController.class,
				"getProjectGroupProjects", id));
		result.add("delete", result.getSelf().getHref(), "DELETE");
		result.add("update", result.getSelf().getHref(), "PATCH");

		return result;
	}
}
