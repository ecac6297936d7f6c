package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

/**
 * Input for GetClosedArtifactsByIteration: the project, the release planning folder, the feature
 * artifact whose children are counted and the tracker of those children. artifactId,
 * planningFolderId and trackerId must be non-blank, or the command answers InvalidInput.
 */
public class GetClosedArtifactsByIterationRequest {

	private String projectId;

	private String planningFolderId;

	private String artifactId;

	private String trackerId;

	public String getProjectId() {
		return projectId;
	}

	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	public String getPlanningFolderId() {
		return planningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	public String getArtifactId() {
		return artifactId;
	}

	public void setArtifactId(String artifactId) {
		this.artifactId = artifactId;
	}

	public String getTrackerId() {
		return trackerId;
	}

	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}
}
