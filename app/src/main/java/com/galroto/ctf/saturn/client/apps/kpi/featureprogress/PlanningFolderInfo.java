package com.galroto.ctf.saturn.client.apps.kpi.featureprogress;

/**
 * A child planning folder of a release, as listed with the closed artifacts: its id, title and
 * status class.
 */
public class PlanningFolderInfo {

	private String id;

	private String title;

	private String status;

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
	 * @return the status class of the folder
	 */
	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}
}
