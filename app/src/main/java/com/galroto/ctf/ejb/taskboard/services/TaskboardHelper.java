/*
 * Declares the service that checks a project's taskboard preference against that project's
 * trackers and stores it. A preference names a task tracker and its effort field, maps each
 * backlog tracker id to a size field, and lists task statuses in order. Callers create a
 * preference once, read it back with settings that no longer fit the trackers removed, replace its
 * settings through the overloaded setTaskboardPreference, or copy it between projects. The checked
 * exceptions report an unknown project, tracker, field or status, or a project that has no
 * preference.
 */
package com.galroto.ctf.ejb.taskboard.services;

import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.List;
import java.util.Map;

public interface TaskboardHelper {

	TaskboardPreference createTaskboardPreference(String projectId,
			String taskTrackerId, String taskEffortField,
			Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses)
			throws InvalidProjectException, InvalidTrackerException,
			InvalidTrackerStatusException, InvalidTrackerEffortException,
			InvalidTaskboardPreferenceException, TaskboardNotConfiguredException;

	TaskboardPreference getTaskboardPreferenceByProjectId(String projectId) throws InvalidProjectException, TaskboardNotConfiguredException;

	void setTaskboardPreference(TaskboardPreference taskBoardPreference) throws NoSuchObjectException;

	void setTaskboardPreference(String projectId, String taskTrackerId,
			String taskEffortField, Map<String, String> backlogTrackerList, List<String> taskboardStatuses)
			throws NoSuchObjectException, InvalidTrackerException,
			InvalidProjectException, InvalidTrackerEffortException,
			InvalidTrackerStatusException, InvalidTaskboardPreferenceException,
			TaskboardNotConfiguredException;
	
	void copyTaskBoardPreference(ProjectKey sourceProjectId, ProjectKey targetProjectId) throws InvalidProjectException, NoSuchObjectException, InvalidTrackerEffortException, InvalidTrackerException, InvalidTaskboardPreferenceException, TaskboardNotConfiguredException, InvalidTrackerStatusException;

	int getTaskBoardCount(String id);
}
