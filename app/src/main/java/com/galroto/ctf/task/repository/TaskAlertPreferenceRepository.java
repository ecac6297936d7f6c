/*
 * Adds to the shared base repository a way to create an alert preference from a Project and typed
 * keys, and to look one up by project id.
 */
package com.galroto.ctf.task.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;

import javax.persistence.NoResultException;

public interface TaskAlertPreferenceRepository extends BaseRepository<TaskAlertPreference> {

	TaskAlertPreference create(Project project, boolean sendAlerts,
			int daysOverdue, boolean sendToCreator, RoleKey roleId, boolean sendToRole, UserKey[] userKeys,
			boolean sendToUsers);

	/**
	 * Declares NoResultException, the JPA exception for a missing single result, so callers handle
	 * projects with no preference row.
	 */
	TaskAlertPreference findByProject(String projectId)
			throws NoResultException;

}
