/*
 * Builds the full artifact view, adding release ids and paths, flex fields, tag ids and the last
 * modifier to the fields held by GetSimpleArtifactEntity. fromArtifactDO reads a service-layer
 * ArtifactDO and turns optional id and path objects into strings or null. It converts the flex
 * field value map through getFlexFields and finishes with closeAsVersion. closeAsVersion rebuilds
 * the entity for version 1, fills in links when none are set, and copies display fields the
 * constructor does not take, such as folder, project, team and planning folder titles.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.galroto.ctf.rest.tracker.controller.AbstractTrackerController;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ValueMap;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

@ApiModel(value = "Artifact", description = "Model describes the artifact details")
@EntityVersion(1)
public class GetArtifactEntity extends GetSimpleArtifactEntity {

	/**
	 * Type label given to flex fields whose values are strings; date fields use the DATE display
	 * type value instead.
	 */
	public static final String FIELD_VALUE_TYPE_STRING = "String";

    private final String reportedReleasePath;
    private final String reportedReleaseId;
    private final String resolvedReleasePath;
    private final String resolvedReleaseId;
    /**
     * When built by fromArtifactDO this array is never null, but it is empty when the value map
     * holds no String or Date arrays.
     */
    private final FlexFieldEntity[] flexFields;
    private final String lastModifiedBy;
    private Set<String> tagIds;

    /**
     * Constructs a new <code>GetArtifactEntity</code> instance
     * @param id
     * @param title
     * @param description
     * @param projectId
     * @param path
     * @param folderId
     * @param category
     * @param group
     * @param status
     * @param statusClass
     * @param customer
     * @param priority
     * @param estimatedEffort
     * @param actualEffort
     * @param remainingEffort
     * @param autoSumming
     * @param points
     * @param autoSummingPoints
     * @param closeDate
     * @param assignedTo
     * @param teamId
     * @param planningFolderId
     * @param tagIds
     * @param reportedReleasePath
     * @param reportedReleaseId
     * @param resolvedReleasePath
     * @param resolvedReleaseId
     * @param flexFields
     * @param lastModifiedBy
     * @param createdBy
     * @param lastModifiedDate
     * @param createdDate
     * @param version
     * @param links
     */
    @JsonCreator
    public GetArtifactEntity(@JsonProperty("id") String id,
			@JsonProperty("title") String title,
			@JsonProperty("description") String description,
			@JsonProperty("projectId") String projectId,
			@JsonProperty("path") String path,
			@JsonProperty("folderId") String folderId,
			@JsonProperty("category") String category,
			@JsonProperty("group") String group,
			@JsonProperty("status") String status,
			@JsonProperty("statusClass") String statusClass,
			@JsonProperty("customer") String customer,
			@JsonProperty("priority") int priority,
			@JsonProperty("estimatedEffort") int estimatedEffort,
			@JsonProperty("actualEffort") int actualEffort,
			@JsonProperty("remainingEffort") int remainingEffort,
			@JsonProperty("autoSumming") boolean autoSumming,
			@JsonProperty("points") int points,
			@JsonProperty("autoSummingPoints") boolean autoSummingPoints,
			@JsonProperty("closeDate") Date closeDate,
			@JsonProperty("assignedTo") String assignedTo,
			@JsonProperty("teamId") String teamId,
			@JsonProperty("planningFolderId") String planningFolderId,
			@JsonProperty("tagIds") Set<String> tagIds,
			@JsonProperty("reportedReleasePath") String reportedReleasePath,
			@JsonProperty("reportedReleaseId") String reportedReleaseId,
			@JsonProperty("resolvedReleasePath") String resolvedReleasePath,
			@JsonProperty("resolvedReleaseId") String resolvedReleaseId,
			@JsonProperty("flexFields") FlexFieldEntity[] flexFields,
			@JsonProperty("lastModifiedBy") String lastModifiedBy,
			@JsonProperty("createdBy") String createdBy,
			@JsonProperty("lastModifiedDate") Date lastModifiedDate,
			@JsonProperty("createdDate") Date createdDate,
			@JsonProperty("version") int version,
			@JsonProperty("_links") LinkMap links) {
		// Every field except the release ids and paths, tag ids, flex fields and last modifier
		// goes to the parent constructor; those five kinds are kept here.
		super(id, title, description, projectId, path, folderId, category, group, status, statusClass,
				customer, priority, estimatedEffort, actualEffort,
				remainingEffort, autoSumming, points, autoSummingPoints,
				closeDate, assignedTo, teamId, planningFolderId, createdBy,
				lastModifiedDate, createdDate, version, links);
		this.reportedReleasePath = reportedReleasePath;
		this.reportedReleaseId = reportedReleaseId;
		this.resolvedReleasePath = resolvedReleasePath;
		this.resolvedReleaseId = resolvedReleaseId;
		this.flexFields = flexFields;
		this.lastModifiedBy = lastModifiedBy;
		this.tagIds = tagIds;
	}

	@JsonProperty("reportedReleasePath")
	@ApiModelProperty(value = "Reported ReleasePath")
	public String getReportedReleasePath() {
		return reportedReleasePath;
	}

	@JsonProperty("reportedReleaseId")
	@ApiModelProperty(value = "Reported Release Id")
	public String getReportedReleaseId() {
		return reportedReleaseId;
	}

	@JsonProperty("resolvedReleasePath")
	@ApiModelProperty(value = "Resolved Release Path")
	public String getResolvedReleasePath() {
		return resolvedReleasePath;
	}

	@JsonProperty("resolvedReleaseId")
	@ApiModelProperty(value = "Resolved Release Id")
	public String getResolvedReleaseId() {
		return resolvedReleaseId;
	}

	@JsonProperty("flexFields")
	@ApiModelProperty(value = "Flex fields")
	public FlexFieldEntity[] getFlexFields() {
		return flexFields;
	}

	@JsonProperty("lastModifiedBy")
	@ApiModelProperty(value = "Last Modified By (Username)", dataType = "String")
	public String getLastModifiedBy() {
		return lastModifiedBy;
	}

	@JsonProperty("tagIds")
	@ApiModelProperty(value = "TagId")
	public Set<String> getTagIds() {
		return tagIds;
	}

	@Override
	public GetArtifactEntity closeAsVersion(int targetVersion) {
		// Only version 1 is supported. Any other value throws IllegalArgumentException, which also
		// makes fromArtifactDO fail for an unsupported entityVersion.
		if (targetVersion == 1) {
			// Existing links are reused when present and non-empty. Otherwise getLinks from the
			// parent builds them from the id and version, which is how an entity from
			// fromArtifactDO, created with null links, gets its links.
			GetArtifactEntity entity = new GetArtifactEntity(getId(), getTitle(), getDescription(), getProjectId(),
					getPath(), getFolderId(), getCategory(), getGroup(), getStatus(), getStatusClass(),
					getCustomer(), getPriority(), getEstimatedEffort(), getActualEffort(), getRemainingEffort(),
					getAutoSumming(), getPoints(), getAutoSummingPoints(), getCloseDate(), getAssignedTo(),
					getTeamId(), getPlanningFolderId(), getTagIds(),
					getReportedReleasePath(), getReportedReleaseId(),
					getResolvedReleasePath(), getResolvedReleaseId(),
					getFlexFields(), getLastModifiedBy(), getCreatedBy(),
					getLastModifiedDate(), getCreatedDate(), getVersion(),
                    links != null && !links.isEmpty() ? links : getLinks(getId(), getVersion()));
			// These display fields are not constructor arguments, so without copying them here the
			// returned entity would lose them.
			entity.setFolderPath(getFolderPath());
			entity.setFolderTitle(getFolderTitle());
			entity.setProjectPath(getProjectPath());
			entity.setProjectTitle(getProjectTitle());
			entity.setCreatedByFullname(getCreatedByFullname());
			entity.setAssignedToFullname(getAssignedToFullname());
			entity.setPlanningFolderTitle(getPlanningFolderTitle());
			entity.setTeamTitle(getTeamTitle());
			return entity;
        } else {
			throw new IllegalArgumentException();
		}
	}

	public static GetArtifactEntity fromArtifactDO(ArtifactDO artifactDO,
			int entityVersion) {

		// Each optional reference becomes null when unset, so an artifact with no release,
		// resolved release, planning folder or team does not throw here.
		String reportedReleasePath = artifactDO.getReleasePath() == null ? null
				: artifactDO.getReleasePath().getFolderPathString();
		String reportedReleaseId = artifactDO.getReleaseId() == null ? null
				: artifactDO.getReleaseId().getGuid();
		String resolvedReleasePath = artifactDO.getResolvedReleasePath() == null ? null
				: artifactDO.getResolvedReleasePath().getFolderPathString();
		String resolvedReleaseId = artifactDO.getResolvedReleaseId() == null ? null
				: artifactDO.getResolvedReleaseId().getGuid();
		String planningFolderId = artifactDO.getPlanningFolderId() == null ? null
				: artifactDO.getPlanningFolderId().getGuid();
		String teamId = artifactDO.getTeamId() == null ? null : artifactDO
				.getTeamId().getGuid();
		// The id, project id, path and folder id are dereferenced without a null check, so the
		// ArtifactDO must supply them. Links are passed as null so that closeAsVersion fills them
		// in.
		return new GetArtifactEntity(artifactDO.getId().getGuid(), artifactDO
				.getTitle(), artifactDO.getDescription(), artifactDO
				.getProjectId().getGuid(), artifactDO.getPath().toString(),
				artifactDO.getFolderId().getGuid(), artifactDO.getCategory(),
				artifactDO.getGroup(), artifactDO.getStatus(), artifactDO
						.getStatusClass(), artifactDO.getCustomer(), artifactDO
						.getPriority(), artifactDO.getEstimatedEffort(),
				artifactDO.getActualEffort(), artifactDO.getRemainingEffort(),
				artifactDO.getAutosumming(), artifactDO.getPoints(),
				artifactDO.getAutoSummingPoints(), artifactDO.getCloseDate(),
				artifactDO.getAssignedTo(), teamId, planningFolderId,
				artifactDO.getTagIds(), 
				reportedReleasePath, reportedReleaseId, resolvedReleasePath,
				resolvedReleaseId, getFlexFields(artifactDO.getFlexFields()),
				artifactDO.getLastModifiedBy(), artifactDO.getCreatedBy(),
				artifactDO.getLastModifiedDate(), artifactDO.getCreatedDate(),
				artifactDO.getVersion(), null).closeAsVersion(entityVersion);
	}

	/**
	 * Converts a value map into flex field entities, one per entry whose value is a String array
	 * or a Date array. Entries holding any other type produce no entity.
	 */
	public static FlexFieldEntity[] getFlexFields(ValueMap valueMap) {

	    List<FlexFieldEntity> entityList = new ArrayList<FlexFieldEntity>();
	    // Raw types are used for the entry set, so keys are cast to String when each entity is
	    // built.
	    Set entrySet = valueMap.entrySet();
	    for (Iterator iterator = entrySet.iterator(); iterator.hasNext();) {
	        Map.Entry entry = (Map.Entry) iterator.next();
	        if (entry.getValue() instanceof String[]) {
	            String[] values = (String[]) entry.getValue();
	            // An empty array yields a field with null values rather than an empty set.
	            if (values == null || values.length == 0) {
					entityList.add(new FlexFieldEntity((String) entry.getKey(),
						null, FIELD_VALUE_TYPE_STRING));
	            } else {
	                // Values go into a HashSet, so duplicates collapse and order is lost: {"b",
	                // "a", "b"} becomes a two-element set.
	                entityList.add(new FlexFieldEntity((String) entry.getKey(),
						new HashSet<String>(Arrays.asList(values)),
						FIELD_VALUE_TYPE_STRING));
	            }
	        } else if (entry.getValue() instanceof Date[]) {
				Date[] values = (Date[]) entry.getValue();
				// An empty date array likewise yields null values, typed with the DATE display
				// value.
				if (values == null || values.length == 0) {
					entityList.add(new FlexFieldEntity((String) entry.getKey(),
						null, FieldDisplayType.DATE.getValue()));
				} else {
					// Only the first date is formatted and kept; for a two-date array the second
					// date does not appear in the entity.
					String formatedDate;
					// The formatter is shared through AbstractTrackerController, so calls on it
					// are serialized to keep concurrent requests from using it at the same time.
					synchronized (AbstractTrackerController.DATE_FORMAT) {
						formatedDate = AbstractTrackerController.DATE_FORMAT.format(values[0]);
					}
					entityList.add(new FlexFieldEntity((String) entry.getKey(),
						new HashSet<String>(Arrays.asList(formatedDate)),
						FieldDisplayType.DATE.getValue()));
				}
	        }
	    }

	    // Entities follow the map's iteration order, and the result is an empty array, not null,
	    // when no entry matched.
	    return entityList.toArray(new FlexFieldEntity[entityList.size()]);
	}
}
