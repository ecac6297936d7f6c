/*
 * Collects time spent per status for one project, together with a current status string and an
 * activity value. addStateTime adds time into a status bucket and getStatusTime reads it back,
 * giving 0 for keys never seen.
 */
package com.galroto.ctf.dashboard.information;

import com.jalvinex.sf.server.types.ProjectPath;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds information about the status for the project
 *
 */
public class ProjectStatusInformation extends DashboardInformation {
	/**
	 * Raw map from status name to a Long total. Five names are seeded with 0 so they exist before
	 * any time is added.
	 */
	private Map mStatusTimes = new HashMap();
	private String mStatus;
	private long mProjectActivity;

	public ProjectStatusInformation(ProjectPath projectPath, String projectTitle) {
		super(projectPath, projectTitle);
		mStatusTimes.put("Alert", 0L);
		mStatusTimes.put("Warning", 0L);
		mStatusTimes.put("OK", 0L);
		mStatusTimes.put("Complete", 0L);
		mStatusTimes.put("NotStarted", 0L);

	}

	public void setProjectStatus(String status) {
		mStatus = status;
	}

	public void setProjectActivity(long activity) {
		mProjectActivity = activity;
	}

	/**
	 * Works for any status name, seeded or not. For example, addStateTime("OK", 30) called twice
	 * leaves 60 under "OK".
	 */
	public void addStateTime(String status, long time) {
		Long currentTime = (Long) mStatusTimes.get(status);
		if (currentTime == null) {
			currentTime = 0L;
		}
		currentTime += time;
		mStatusTimes.put(status, currentTime);
	}

	public long getProjectActivity() {
		return mProjectActivity;
	}

	public String getProjectStatus() {
		return mStatus;
	}

	public long getStatusTime(Object state) {
		Long time = (Long) mStatusTimes.get(state);
		if (time == null) {
			return 0L;
		} else {
			return time;
		}
	}
}
