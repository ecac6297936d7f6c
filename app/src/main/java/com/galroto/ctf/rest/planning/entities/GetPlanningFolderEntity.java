package com.galroto.ctf.rest.planning.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.planning.controller.PlanningFolderController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.annotation.JsonTypeName;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.planning.PlanningFolderRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.net.URLEncoder;
import java.util.Date;

import javax.ws.rs.core.EntityTag;

/**
 * Planning folder Entity.
 */
@ApiModel(description = "Model for showing Planning folder details", value = "GetPlanningFolderDetails")
@JsonTypeName("planningFolder")
@EntityVersion(1)
public class GetPlanningFolderEntity extends AbstractEntity {

	private String projectId;
	private String pfId;
	private String parentFolderId;
	private String title;
	private String description;
	/**
	 * Only the two dates are final. Every field is set once in the constructor, and no setters
	 * exist.
	 */
	private final Date startDate;
	private final Date endDate;
	private String status;
	private String statusClass;
	private int capacity;
	private int pointsCapacity;
	private String releasePath;
	private String releaseId;
	private String trackerUnitId;
	private String burnViewMode;
	private String planningFolderType;
	private int version;

	/**
	 * Create Planning Folder Entity Class
	 * 
	 */
	@JsonCreator
	public GetPlanningFolderEntity(
			@JsonProperty("planningFolderId") String pfId,
			@JsonProperty("projectId") String projectId,
			@JsonProperty("parentFolderId") String parentFolderId,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,
			@JsonProperty("startDate") Date startDate,
			@JsonProperty("endDate") Date endDate,
			@JsonProperty("status") String status,
			@JsonProperty("statusClass") String statusClass,
			@JsonProperty("capacity") Integer capacity,
			@JsonProperty("pointsCapacity") Integer pointsCapacity,
			@JsonProperty("releasePath") String releasePath,
			@JsonProperty("releaseId") String releaseId,
			@JsonProperty("trackerUnitId") String trackerUnitId,
			@JsonProperty("burnViewMode") String burnViewMode,
			@JsonProperty("planningFolderType") String planningFolderType,
			@JsonProperty("version") int version,
			@JsonProperty("_links") LinkMap links) {
		super(links);
		this.pfId = pfId;
		this.projectId = projectId;
		this.parentFolderId = parentFolderId;
		this.title = title;
		this.description = description;
		this.startDate = startDate;
		this.endDate = endDate;
		this.status = status;
		this.statusClass = statusClass;
		// Capacity and pointsCapacity arrive as Integer and are unboxed to int, so a null value in
		// either one throws a NullPointerException.
		this.capacity = capacity;
		this.pointsCapacity = pointsCapacity;
		this.releaseId = releaseId;
		this.releasePath = releasePath;
		this.burnViewMode = burnViewMode;
		this.trackerUnitId = trackerUnitId;
		this.planningFolderType = planningFolderType;
		this.version = version;
	}

	/**
	 * Returns the Planning Folder Id.
	 */
	@ApiModelProperty(hidden = true)
	@JsonIgnore
	public String getId() {
		// Hidden from JSON and Swagger; the id is serialized as planningFolderId through
		// getJsonSafeId instead.
		return this.pfId;
	}
	
	/**
	 * Returns the Planning Folder Id for Json.
	 */
	@ApiModelProperty(value = "TeamForge Id", name = "planningFolderId", required = true)
	@JsonProperty("planningFolderId")
	public String getJsonSafeId() {
		// A null id stays null in the JSON instead of failing.
		if (this.pfId == null)
			return null;
		else
			return this.pfId.toString();
	}

	/**
	 * Returns the project id i.e. project to which it belongs to.
	 */
	@JsonProperty("projectId")
	public String getProjectId() {
		return projectId;
	}

	/**
	 * Returns the title.
	 */
	@JsonProperty("title")
	public String getTitle() {
		return title;
	}

	/**
	 * Returns the description.
	 */
	@JsonProperty("description")
	public String getDescription() {
		return description;
	}

	/**
	 * Returns the status.
	 */
	@JsonProperty("status")
	public String getStatus() {
		return status;
	}

	/**
	 * Returns the status class which gives the type like(OPEN, CLOSE).
	 */
	@JsonProperty("statusClass")
	public String getStatusClass() {
		return statusClass;
	}

	@JsonProperty("parentFolderId")
	public String getParentFolderId() {
		return parentFolderId;
	}

	/**
	 * Returns the Start Date.
	 */
	@JsonProperty("startDate")
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Returns the End Date.
	 */
	@JsonProperty("endDate")
	public Date getEndDate() {
		return endDate;
	}

	/**
	 * Returns the Capacity.
	 */
	@JsonProperty("capacity")
	public Integer getCapacity() {
		return capacity;
	}

	/**
	 * Returns the PointsCapacity.
	 */
	@JsonProperty("pointsCapacity")
	public Integer getPointsCapacity() {
		return pointsCapacity;
	}

	/**
	 * Returns the releaseId
	 */
	@JsonProperty("releaseId")
	public String getReleaseId() {
		return releaseId;
	}

	/**
	 * Returns the release path
	 */
	@JsonProperty("releasePath")
	public String getReleasePath() {
		return releasePath;
	}

	/**
	 * Returns  burn down chart view mode
	 */
	@JsonProperty("burnViewMode")
	public String getBurnViewMode() {
		return burnViewMode;
	}

	/**
	 * Returns the tracker unit identifier
	 */
	@JsonProperty("trackerUnitId")
	public String getTrackerUnitId() {
		return trackerUnitId;
	}

	/**
	 * Returns planning folder type
	 */
	@JsonProperty("planningFolderType")
	public String getPlanningFolderType() {
		return planningFolderType;
	}
	
	/**
	 * Returns the version number of this planning folder.
	 */
	@JsonProperty("version")
	public int getVersion() {
		return version;
	}

	/**
	 * Only version 1 is supported. It returns a new entity with the same field values and links,
	 * and any other version throws IllegalArgumentException. The copied version field is this
	 * entity's own version, not the argument.
	 */
	public GetPlanningFolderEntity closeAsVersion(int version) {

		if (version == 1) {

			// The arguments follow the constructor order, with releasePath before releaseId.
			return new GetPlanningFolderEntity(getId(), getProjectId(),
					getParentFolderId(), getTitle(), getDescription(),
					getStartDate(), getEndDate(), getStatus(),
					getStatusClass(), getCapacity(), getPointsCapacity(),
					getReleasePath(),getReleaseId(),getTrackerUnitId(), getBurnViewMode(),
					getPlanningFolderType(),getVersion(), links);
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Builds the planning folder entity from the PlanningFolderDO domain.
	 * @param planningFolder the planning folder domain
	 * @return PlanningFolder details entity
	 */
	public static GetPlanningFolderEntity fromPlanningFolderDomain(
			PlanningFolderDO planningFolder) {

		// A missing release, tracker unit or release path becomes an empty string, not null, so
		// clients see "" for these fields.
		String relId =  planningFolder.getReleaseId() == null ? ""
				: planningFolder.getReleaseId().getGuid();
		String trackerUnitId = planningFolder.getTrackerUnitId()==null ? "":
            planningFolder.getTrackerUnitId().getGuid();
        String folderPath = planningFolder.getReleasePath() == null ? ""
                : planningFolder.getReleasePath().getFolderPathString();
		
	// The id, project id, parent folder id and planning folder type must not be null, or this call
	// throws a NullPointerException.
	return new GetPlanningFolderEntity(planningFolder.getId().getGuid(),
				planningFolder.getProjectId().getGuid(), planningFolder
						.getParentFolderId().getGuid(),
						planningFolder.getTitle(), planningFolder
						.getDescription(), planningFolder
						.getStartDate(), planningFolder.getEndDate(),
						planningFolder.getStatus(),
						planningFolder.getStatusClass(), planningFolder
						.getCapacity(), planningFolder
						.getPointsCapacity(), folderPath, relId,trackerUnitId,
						planningFolder.getBurndownViewMode(),planningFolder.getPlanningFolderType().toString(),
						planningFolder.getVersion(),
				new LinkMap()
						.add("self",
								PlanningFolderController.itemLink(
										planningFolder.getId().getGuid())
										.getHref())
						.add("list",
								PlanningFolderController.itemLink(
										planningFolder.getId().getGuid())
										.getHref(), "GET")
						.add("delete",
								PlanningFolderController.itemLink(
										planningFolder.getId().getGuid())
										.getHref(), "DELETE")
						.add("update",
								PlanningFolderController
										.itemLink(planningFolder.getId().getGuid())
										.getHref()
										+ "?$If-Match="
										+ URLEncoder.encode(new EntityTag(
												String.valueOf(planningFolder.getVersion()),
												true).toString()), "PATCH"));
	}

	/**
	 * Builds method to build PlanningFolderDetails entity using PlanningFolderRow domain
	 * @param pfRow 
	 * @param version the entity version
	 * @return PlanningFolder details entity
	 */
	public static GetPlanningFolderEntity fromPlanningFolderRow(
			PlanningFolderRow pfRow,int version) {

		// As in fromPlanningFolderDomain, a missing release or tracker unit becomes an empty
		// string. Here the release path comes from the row's path string, and there is no "list"
		// link. The row's stored version is the entity's version and the weak If-Match tag in the
		// update link, URL-encoded into the query string. The version argument is the entity
		// version, and any version other than 1 makes closeAsVersion throw.
		String relId =  pfRow.getReleaseId() == null ? ""
				: pfRow.getReleaseId().getGuid();
		String trackerUnitId = pfRow.getTrackerUnitId() == null ? ""
				: pfRow.getTrackerUnitId().getGuid();
		return new GetPlanningFolderEntity(
				pfRow.getId().getGuid(), pfRow.getProjectId().getGuid(), pfRow
						.getParentFolderId().getGuid(), pfRow.getTitle(),
					pfRow.getDescription(),
				pfRow.getStartDate(), pfRow.getEndDate(), pfRow.getStatus(),
				pfRow.getStatusClass(), pfRow.getCapacity(),
				pfRow.getPointsCapacity(), pfRow.getPathString(), relId,trackerUnitId,
				pfRow.getBurndownViewMode(),pfRow.getPlanningFolderTypeName(),
				pfRow.getVersion(),new LinkMap()
				.add("self",
						PlanningFolderController.itemLink(pfRow.getId().getGuid())
								.getHref())
				.add("delete",
						PlanningFolderController.itemLink(pfRow.getId().getGuid())
								.getHref(), "DELETE")
				.add("update",
						PlanningFolderController
								.itemLink(pfRow.getId().getGuid()).getHref()
								+ "?$If-Match="
								+ URLEncoder.encode(
										new EntityTag(String.valueOf(pfRow.getVersion()), true)
												.toString()), "PATCH")).closeAsVersion(version);
	}

}
