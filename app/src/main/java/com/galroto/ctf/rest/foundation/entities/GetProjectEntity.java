/*
 * Carries one project as a versioned hypermedia JSON resource: its audit fields, path, title,
 * hierarchy, lock state, template and optional access level, plus a map of action links. The
 * static factories copy data out of a ProjectDO or a ProjectRow into the constructor with null
 * links and then call closeAsVersion. That method rejects any version but 1 and fills in the
 * standard links from getLinks when none were given. getLinks points at ProjectController and
 * ProjectMembershipController methods, with getDeleteLink adding the delete query string. The same
 * annotated constructor lets Jackson rebuild the entity from JSON that already carries _links.
 */
package com.galroto.ctf.rest.foundation.entities;

import com.galroto.ctf.rest.foundation.controller.ProjectController;
import com.galroto.ctf.rest.foundation.controller.ProjectMembershipController;
import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.Link;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.core.ProjectRow;

import edu.umd.cs.findbugs.annotations.SuppressFBWarnings;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Date;

import javax.ws.rs.core.UriBuilder;

@ApiModel(value = "Project", description = "Project model")
@JsonTypeName("project")
@EntityVersion(1)
public class GetProjectEntity extends AbstractEntity {
	private final String id;
	private final String createdBy;
	private final Date createdDate;
	private final String lastModifiedBy;
	private final Date lastModifiedDate;
	private final int version;
	private final String path;
	private final String title;
	private final String description;
	private final String parentProjectId;
	private final String hierarchyPath;
	private final boolean locked;
	private final String templateId;
	/**
	 * Not final because setAccessLevel may fill it after construction; while it is null the
	 * accessLevel property is left out of the JSON, because getAccessLevel is serialized only when
	 * non-null.
	 */
	private String accessLevel;

	/**
	 * Used by Jackson and by every factory; links may be null or empty here, and closeAsVersion
	 * then supplies the standard set.
	 */
	@JsonCreator
	@SuppressFBWarnings(value = "EI_EXPOSE_REP2")
	public GetProjectEntity(
			@JsonProperty("id") String id,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("lastModifiedBy") String lastModifiedBy,
			@JsonProperty("lastModifiedDate") Date lastModifiedDate,
			@JsonProperty("version") int version,
			@JsonProperty("path") String path,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,
			@JsonProperty("parentProjectId") String parentProjectId,
			@JsonProperty("hierarchyPath") String hierarchyPath,
			@JsonProperty("locked") boolean locked,
			@JsonProperty("templateId") String templateId,
			@JsonProperty("accessLevel") String accessLevel,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.id = id;
		this.createdBy = createdBy;
		this.createdDate = createdDate;
		this.lastModifiedBy = lastModifiedBy;
		this.lastModifiedDate = lastModifiedDate;
		this.version = version;
		this.path = path;
		this.title = title;
		this.description = description;
		this.parentProjectId = parentProjectId;
		this.hierarchyPath = hierarchyPath;
		this.locked = locked;
		this.templateId = templateId;
		this.accessLevel = accessLevel;
	}
	
	/**
	 * Returns the ID of the project.
	 * @return the ID of the project.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		return this.id;
	}

	/**
	 * Serialized as the JSON id in place of getId, which Jackson ignores; a null id stays null
	 * instead of throwing.
	 */
	@ApiModelProperty(value = "TeamForge Id", name = "id", required = true)
	@JsonProperty("id")
	public String getJsonSafeId() {
		return (id == null ? null : id.toString());
	}

	@ApiModelProperty(required = true)
	@JsonProperty("createdBy")
	public String getCreatedBy() {
		return createdBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("createdDate")
	@SuppressFBWarnings(value = "EI_EXPOSE_REP")
	public Date getCreatedDate() {
		return createdDate;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedBy")
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("lastModifiedDate")
	@SuppressFBWarnings(value = "EI_EXPOSE_REP")
	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	/**
	 * Hidden from JSON, so the -1 that fromProjectRow stores here never reaches clients.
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

	@JsonProperty("description")
	@ApiModelProperty(required = true)
	public String getDescription() {
		return description;
	}

	@JsonProperty("parentProjectId")
	public String getParentProjectId() {
		return parentProjectId;
	}

	@JsonProperty("hierarchyPath")
	public String getHierarchyPath() {
		return hierarchyPath;
	}

	@ApiModelProperty(required = true)
	@JsonProperty("locked")
	public boolean isLocked() {
		return locked;
	}

	@JsonProperty("templateId")
	public String getTemplateId() {
		return templateId;
	}

	@ApiModelProperty(required = false, allowableValues = "gated, private, public")
	@JsonProperty("accessLevel")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public String getAccessLevel() {
		return accessLevel;
	}

	/**
	 * Jackson ignores this setter, so on input the value arrives only through the constructor;
	 * code that builds an entity without an access level, as fromProjectRow does, can set it here
	 * afterwards.
	 */
	@JsonIgnore
	public void setAccessLevel(String accessLevel) {
		this.accessLevel = accessLevel;
	}

	/**
	 * Builds a fresh copy for the requested representation version; only 1 is known, and any other
	 * value throws IllegalArgumentException. Links that are present and non-empty are kept.
	 * Otherwise getLinks builds them from the id, so an entity read from JSON keeps its own _links
	 * while one from a factory gets the standard set.
	 */
	public GetProjectEntity closeAsVersion(int version) {
		if (version == 1) {
			GetProjectEntity result = new GetProjectEntity(getId(),
					getCreatedBy(), getCreatedDate(), getLastModifiedBy(),
					getLastModifiedDate(), getVersion(), getPath(), getTitle(),
					getDescription(), getParentProjectId(), getHierarchyPath(),
					isLocked(), getTemplateId(), getAccessLevel(),
					links != null && !links.isEmpty() ? links : getLinks(
							getId(), version));

			return result;
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Maps a ProjectDO field by field. Its id and path must be non-null or a NullPointerException
	 * follows, while a missing parent id is allowed and stays null. The access level is turned
	 * into its string form by ProjectController.toAccessLevelString.
	 */
	public static GetProjectEntity fromProjectDO(ProjectDO prjDo, int version) {
		GetProjectEntity result = new GetProjectEntity(prjDo.getId().getGuid(),
				prjDo.getCreatedBy(), prjDo.getCreatedDate(),
				prjDo.getLastModifiedBy(), prjDo.getLastModifiedDate(),
				prjDo.getVersion(), prjDo.getPath().getPathString(),
				prjDo.getTitle(), prjDo.getDescription(),
				prjDo.getParentProjectId() == null ? null : prjDo
						.getParentProjectId().getGuid(),
				prjDo.getHierarchyPath(), prjDo.getLocked(),
				prjDo.getTemplateId(),
				ProjectController.toAccessLevelString(prjDo.getAccessLevel()),
				null);
		return result.closeAsVersion(version);
	}

	/**
	 * Same mapping for a list row, which carries neither a version nor an access level: version
	 * becomes -1 and accessLevel null, so the JSON omits accessLevel unless setAccessLevel is
	 * called later.
	 */
	public static GetProjectEntity fromProjectRow(ProjectRow prjRow, int version) {
		GetProjectEntity result = new GetProjectEntity(prjRow.getId().getGuid(),
				prjRow.getCreatedByUsername(), prjRow.getDateCreated(),
				prjRow.getLastModifiedByUsername(),
				prjRow.getDateLastModified(),
				// no version info available
				-1, prjRow.getPath()
						.getPathString(), prjRow.getTitle(),
				prjRow.getDescription(),
				prjRow.getParentProjectId() == null ? null : prjRow
						.getParentProjectId().getGuid(),
				prjRow.getHierarchyPath(),
				prjRow.getLocked(), prjRow.getTemplateId(),
				null, null);
		return result.closeAsVersion(version);
	}

	/**
	 * Builds the standard link map for a project id: a self link to ProjectController.getItem plus
	 * seven named links. update reuses the self href with PATCH, and lock and unlock share one
	 * href that differs only by PUT versus DELETE. delete gets its own href from getDeleteLink;
	 * diskusage, admins and members are plain GET links.
	 */
	public static LinkMap getLinks(String projectId, int version) {
		LinkMap result = new LinkMap();
		result.addSelf(Link.toMethod(ProjectController.class, "getItem",
				projectId));
		result.add("delete", getDeleteLink(projectId).getHref(), "DELETE");
		result.add("update", result.getSelf().getHref(), "PATCH");

		// lock/unlock uses PUT/DELETE with the same links
		Link lockLink = Link.toMethod(ProjectController.class, "lockProject",
				projectId);
		result.add("lock", lockLink.getHref(), "PUT");
		result.add("unlock", lockLink.getHref(), "DELETE");

		Link diskUsageLink = Link.toMethod(ProjectController.class,
				"getProjectDiskUsage", projectId);
		result.add("diskusage", diskUsageLink.getHref(), "GET");

		Link adminsLink = Link.toMethod(ProjectMembershipController.class,
				"getProjectAdmins", projectId);
		result.add("admins", adminsLink.getHref(), "GET");

		Link membersLink = Link.toMethod(ProjectMembershipController.class,
				"getProjectMembers", projectId);
		result.add("members", membersLink.getHref(), "GET");
		return result;
	}

	/**
	 * Resolves the deleteItem path template from that method's own path with the project id, then
	 * appends notify=true and force=false. A path P thus becomes the href
	 * ~P?notify=true&force=false, unlike the self and update links, which carry no query string.
	 */
	private static Link getDeleteLink(String projectId) {
		String path = UriBuilder
				.fromMethod(ProjectController.class, "deleteItem")
				.build(projectId).getPath();
		UriBuilder uriBuilder = UriBuilder.fromPath(path)
				.queryParam("notify", true).queryParam("force", false);
		return new Link("~" + uriBuilder.build().toString());
	}

}
