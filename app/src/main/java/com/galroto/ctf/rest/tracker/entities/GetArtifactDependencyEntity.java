/*
 * Describes one side of an artifact dependency: the related artifact's id, title, status, tracker
 * icon, effort and points figures, and the dependency comment. fromArtifactDependencyRow maps a
 * service-layer row into this shape, using a flag to choose the origin or the target artifact.
 * closeAsVersion returns a copy for a requested entity version. All fields are final, so an
 * instance is fixed once Jackson or a factory builds it.
 */
package com.galroto.ctf.rest.tracker.entities;

import com.galroto.ctf.rest.hypermedia.AbstractEntity;
import com.galroto.ctf.rest.hypermedia.EntityVersion;
import com.galroto.ctf.rest.hypermedia.LinkMap;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.annotation.JsonSerialize;
import com.jalvinex.sf.server.services.tracker.ArtifactDependencyRow;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(value = "DependentArtifact", description = "Model describes the dependent artifact details")
@EntityVersion(1)
public class GetArtifactDependencyEntity extends AbstractEntity {

	private final String id;
	private final String title;
	private final String status;
	private final String statusClass;
	private final String trackerIcon;
	/**
	 * Effort and points are boxed Integers so they can be null; the NON_NULL inclusion on their
	 * getters then omits them from the JSON.
	 */
	private final Integer estimatedEffort;
	private final Integer remainingEffort;
	private final Integer actualEffort;
	private final Integer points;
	/**
	 * Taken from the row's forward description in both branches of fromArtifactDependencyRow.
	 */
	private final String dependencyComment;

	@JsonCreator
	public GetArtifactDependencyEntity(@JsonProperty("id") String id,
			@JsonProperty("title") String title,
			@JsonProperty("status") String status,
			@JsonProperty("statusClass") String statusClass,
			@JsonProperty("trackerIcon") String trackerIcon,
			@JsonProperty("estimatedEffort") Integer estimatedEffort,
			@JsonProperty("remainingEffort") Integer remainingEffort,
			@JsonProperty("actualEffort") Integer actualEffort,
			@JsonProperty("points") Integer points,
			@JsonProperty("dependencyComment") String dependencyComment,
			@JsonProperty("_links") LinkMap links) {
		// Links go to the parent; fromArtifactDependencyRow passes null here.
		super(links);
		this.id = id;
		this.title = title;
		this.status = status;
		this.statusClass = statusClass;
		this.trackerIcon = trackerIcon;
		this.estimatedEffort = estimatedEffort;
		this.remainingEffort = remainingEffort;
		this.actualEffort = actualEffort;
		this.points = points;
		this.dependencyComment = dependencyComment;
	}

	@JsonProperty("id")
	@ApiModelProperty(value = "Artifact id")
	public String getId() {
		return id;
	}

	@JsonProperty("title")
	@ApiModelProperty(value = "Artifact title")
	public String getTitle() {
		return title;
	}

	@JsonProperty("status")
	@ApiModelProperty(value = "Artifact status")
	public String getStatus() {
		return status;
	}

	@JsonProperty("statusClass")
	@ApiModelProperty(value = "Artifact status class")
	public String getStatusClass() {
		return statusClass;
	}

	@JsonProperty("trackerIcon")
	@ApiModelProperty(value = "Tracker icon")
	public String getTrackerIcon() {
		return trackerIcon;
	}

	@JsonProperty("estimatedEffort")
	@ApiModelProperty(value = "Estimated effort")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Integer getEstimatedEffort() {
		return estimatedEffort;
	}

	@JsonProperty("remainingEffort")
	@ApiModelProperty(value = "Remaining effort")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Integer getRemainingEffort() {
		return remainingEffort;
	}

	@JsonProperty("actualEffort")
	@ApiModelProperty(value = "Actual effort")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Integer getActualEffort() {
		return actualEffort;
	}

	@JsonProperty("points")
	@ApiModelProperty(value = "Points")
	@JsonSerialize(include = JsonSerialize.Inclusion.NON_NULL)
	public Integer getPoints() {
		return points;
	}

	@JsonProperty("dependencyComment")
	@ApiModelProperty(value = "Dependency comment")
	public String getDependencyComment() {
		return dependencyComment;
	}

	/**
	 * Only version 1 is supported, and it yields a field-by-field copy that shares the same links
	 * object. Any other number throws IllegalArgumentException with no message.
	 */
	public GetArtifactDependencyEntity closeAsVersion(int targetVersion) {
		if (targetVersion == 1) {
			return new GetArtifactDependencyEntity(this.id, this.title,
					this.status, this.statusClass, this.trackerIcon,
					this.estimatedEffort, this.remainingEffort,
					this.actualEffort, this.points, this.dependencyComment,
					this.links);
		} else {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * Maps a dependency row to the artifact on one end of the link. With isParent true, it uses
	 * the origin artifact's id, title, status and status class, and passes null for the four
	 * effort and points values, so they drop out of the JSON. With isParent false, it uses the
	 * target artifact's values, including its efforts and story points. Both branches take the
	 * tracker icon and forward description from the row and pass no links.
	 */
	public static GetArtifactDependencyEntity fromArtifactDependencyRow(
			ArtifactDependencyRow artifactDependencyRow, boolean isParent) {
		if (isParent) {
			return new GetArtifactDependencyEntity(artifactDependencyRow
					.getOriginId().getGuid(), artifactDependencyRow
					.getOriginTitle(), artifactDependencyRow.getOriginStatus(),
					artifactDependencyRow.getOriginStatusClass(),
					artifactDependencyRow.getTrackerIcon(), null, null, null,
					null, artifactDependencyRow.getForwardDescription(), null);
		} else {
			return new GetArtifactDependencyEntity(artifactDependencyRow
					.getTargetId().getGuid(),
					artifactDependencyRow.getTargetTitle(),
					artifactDependencyRow.getTargetStatus(),
					artifactDependencyRow.getTargetStatusClass(),
					artifactDependencyRow.getTrackerIcon(),
					artifactDependencyRow.getTargetEstimatedEffort(),
					artifactDependencyRow.getTargetRemainingEffort(),
					artifactDependencyRow.getTargetActualEffort(),
					artifactDependencyRow.getTargetStoryPoints(),
					artifactDependencyRow.getForwardDescription(), null);
		}
	}
}
