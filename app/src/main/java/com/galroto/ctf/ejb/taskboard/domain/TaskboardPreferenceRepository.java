/*
 * Declares the storage operations for a project's taskboard preference: creating it from tracker,
 * effort, backlog and status choices, finding it by project id in plain or detached form, updating
 * it and counting taskboards.
 */
package com.galroto.ctf.ejb.taskboard.domain;

import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.galroto.ctf.ejb.common.domain.Repository;

import java.util.List;
import java.util.Map;

public interface TaskboardPreferenceRepository extends Repository {

	TaskboardPreference create(String projectId, String taskTrackerId,
			String taskEffortField, Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses);

	TaskboardPreference findTaskboardPreferenceByProjectId(String projectId);

	TaskboardPreference findTaskboardPreferenceByProjectIdDetached(String projectId);

	void setTaskboardPreference(TaskboardPreference taskBoardPreference);

	int getTaskBoardCount(String id);

}
