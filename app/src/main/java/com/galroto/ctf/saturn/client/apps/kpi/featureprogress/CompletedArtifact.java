/*
 * Holds one completed artifact's id, status, current planning folder id and story point count as a
 * mutable bean. It can be filled through the four-argument constructor, or through the no-argument
 * constructor followed by setters. Story points are a primitive int, so an unset value reads as
 * zero rather than null.
 */
package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

public class CompletedArtifact {

	private String id;

	private String status;

	private String currentPlanningFolderId;

	private int storyPoints;

	public CompletedArtifact() {

	}

	public CompletedArtifact(String artfId, String artfStatus,
			String artfPlanningFolderId, int artfPoints) {
		this.id = artfId;
		this.status = artfStatus;
		this.currentPlanningFolderId = artfPlanningFolderId;
		this.storyPoints = artfPoints;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPlanningFolderId() {
		return currentPlanningFolderId;
	}

	public void setPlanningFolderId(String planningFolderId) {
		this.currentPlanningFolderId = planningFolderId;
	}

	public int getStoryPoints() {
		return storyPoints;
	}

	public void setStoryPoints(int storyPoints) {
		this.storyPoints = storyPoints;
	}

}
