package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

import java.util.Date;

/**
 * An artifact as listed by the feature progress commands. The planning folder listing fills the
 * descriptive fields; the closed-by-iteration listing only the id and the points.
 */
public class ArtifactInfo {

	private String id;

	private String title;

	private String statusClass;

	private Integer priority;

	private Integer points;

	private Date submittedDate;

	private Date lastModifiedDate;

	private Date closedDate;

	private String planningFolderID;

	private String planningFolderTitle;

	public ArtifactInfo() {
	}

	/**
	 * @param id
	 *            the artifact id
	 * @param points
	 *            the artifact's points, may be null
	 */
	public ArtifactInfo(String id, Integer points) {
		this.id = id;
		this.points = points;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	/**
	 * @return the status class, e.g. "Open" or "Close"
	 */
	public String getStatusClass() {
		return statusClass;
	}

	public void setStatusClass(String statusClass) {
		this.statusClass = statusClass;
	}

	public Integer getPriority() {
		return priority;
	}

	public void setPriority(Integer priority) {
		this.priority = priority;
	}

	public Integer getPoints() {
		return points;
	}

	public void setPoints(Integer points) {
		this.points = points;
	}

	public Date getSubmittedDate() {
		return submittedDate;
	}

	public void setSubmittedDate(Date submittedDate) {
		this.submittedDate = submittedDate;
	}

	public Date getLastModifiedDate() {
		return lastModifiedDate;
	}

	public void setLastModifiedDate(Date lastModifiedDate) {
		this.lastModifiedDate = lastModifiedDate;
	}

	public Date getClosedDate() {
		return closedDate;
	}

	public void setClosedDate(Date closedDate) {
		this.closedDate = closedDate;
	}

	public String getPlanningFolderID() {
		return planningFolderID;
	}

	public void setPlanningFolderID(String planningFolderID) {
		this.planningFolderID = planningFolderID;
	}

	public String getPlanningFolderTitle() {
		return planningFolderTitle;
	}

	public void setPlanningFolderTitle(String planningFolderTitle) {
		this.planningFolderTitle = planningFolderTitle;
	}
}
