package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

/**
 * Input for GetArtifactsInPlanningFolder. planningFolderId and trackerId must be non-blank, and
 * defectRequest and supportRequest must not both be true, or the command answers InvalidInput.
 */
public class GetArtifactsInPlanningFolderRequest {

	private String planningFolderId;

	private String trackerId;

	private String projectId;

	/**
	 * When both flags are false, the plain planning folder listing for the tracker is used.
	 */
	private boolean defectRequest;

	private boolean supportRequest;

	/**
	 * @return the planningFolderId
	 */
	public String getPlanningFolderId() {
		return planningFolderId;
	}

	/**
	 * @param planningFolderId
	 *            the planningFolderId to set
	 */
	public void setPlanningFolderId(String planningFolderId) {
		this.planningFolderId = planningFolderId;
	}

	/**
	 * @return the trackerId
	 */
	public String getTrackerId() {
		return trackerId;
	}

	/**
	 * @param trackerId
	 *            the trackerId to set
	 */
	public void setTrackerId(String trackerId) {
		this.trackerId = trackerId;
	}

	/**
	 * @return the projectId
	 */
	public String getProjectId() {
		return projectId;
	}

	/**
	 * @param projectId
	 *            the projectId to set
	 */
	public void setProjectId(String projectId) {
		this.projectId = projectId;
	}

	/**
	 * @return the defectRequest
	 */
	public boolean isDefectRequest() {
		return defectRequest;
	}

	/**
	 * @param defectRequest
	 *            the defectRequest to set
	 */
	public void setDefectRequest(boolean defectRequest) {
		this.defectRequest = defectRequest;
	}

	/**
	 * @return the supportRequest
	 */
	public boolean isSupportRequest() {
		return supportRequest;
	}

	/**
	 * @param supportRequest
	 *            the supportRequest to set
	 */
	public void setSupportRequest(boolean supportRequest) {
		this.supportRequest = supportRequest;
	}

}
