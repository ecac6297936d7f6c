/*
 * Converts per-project task alert preference entities from the repository into transfer objects
 * and back, and uses the core service to resolve project paths and keys. Reads return null when no
 * preference is stored. Writes update the stored entity in place, or create a new one when none
 * exists. Selected users are kept as one string of GUIDs separated by ", ", which the two user-id
 * helpers build and split. The selected role is kept as a bare GUID and wrapped in a RoleKey on
 * reading.
 */
package com.galroto.ctf.task.ejb.impl;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.task.model.TaskAlertPreference;
import com.galroto.ctf.task.repository.TaskAlertPreferenceRepository;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.taskmgr.TaskAlertPreferenceDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.StringTokenizer;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.NoResultException;

/**
 * Helper for reading and storing the task alert preferences of a project.
 */
@Dependent
public class TaskAlertPreferenceHelperBean {

    @Inject
    private TaskAlertPreferenceRepository taskAlertPreferenceRepository;    
    
    @EJB
    private CoreService coreService;


	/**
	 * Only a missing preference row is turned into null. Errors from resolving the path or
	 * rebuilding the transfer object still propagate.
	 */
	public TaskAlertPreferenceDO getPreferenceValue(ProjectPath path) {
		try {
            ProjectKey key = this.coreService.getProjectKey(path, new UserSessionKey[0]);
            return getDO(this.taskAlertPreferenceRepository.findByProject(key.getGuid()));
        } catch (NoResultException e) {
            return null;
        }
	}
	
    /**
     * A null argument raises InvalidPathException before any lookup. When the entity is found, it
     * is changed only through its setters, and no repository save is called here.
     */
    public void setPreferenceValue(TaskAlertPreferenceDO taskAlertPreferenceData) {
        if (taskAlertPreferenceData == null) {
            throw new InvalidPathException(null);
        }
        ProjectKey key = this.coreService.getProjectKey(taskAlertPreferenceData.getProjectPath(), new UserSessionKey[0]);
        TaskAlertPreference taskAlertPreference;
        // When no row exists, creation runs instead and resolves the project key a second time
        // from the same path.
        try {
            taskAlertPreference = this.taskAlertPreferenceRepository.findByProject(key.getGuid());
        } catch (NoResultException e) {
            createPreferenceValue(taskAlertPreferenceData);
            return;
        }
        taskAlertPreference.setSendAlerts(taskAlertPreferenceData.getSendAlerts());
        taskAlertPreference.setDaysOverdue(taskAlertPreferenceData.getDaysOverdue());
        taskAlertPreference.setSendToRole(taskAlertPreferenceData.getSendToRole());
        if (taskAlertPreferenceData.getRoleId() != null) {
        	// Set the value of Role GUID in task alert preferences
            taskAlertPreference.setRoleId(taskAlertPreferenceData.getRoleId().getGuid());
        } else {
            // A null role clears the stored role instead of keeping the old one.
            taskAlertPreference.setRoleId(null);
        }
        taskAlertPreference.setSendToUsers(taskAlertPreferenceData.getSendToUsers());
        // For example, keys with GUIDs a and b are stored as "a, b", and a null array stores null.
        taskAlertPreference.setUserIds(getUserIdString(taskAlertPreferenceData.getUserIds()));
        taskAlertPreference.setSendToCreator(taskAlertPreferenceData.getSendToCreator());
    }
    
    
    /**
     * Unlike the update path, this passes the RoleKey and UserKey array unchanged to the
     * repository's create. A NoSuchObjectException from fetching the project handle is wrapped in
     * SfSystemException.
     */
    private void createPreferenceValue(TaskAlertPreferenceDO taskAlertPreferenceData) {
        try {
            ProjectKey key =
                    this.coreService.getProjectKey(taskAlertPreferenceData.getProjectPath(),
                            new UserSessionKey[0]);
            Project project = (Project) this.coreService.getProjectHandle(key);
            this.taskAlertPreferenceRepository.create(project,
                    taskAlertPreferenceData.getSendAlerts(),
                    taskAlertPreferenceData.getDaysOverdue(),
                    taskAlertPreferenceData.getSendToRole(),
                    taskAlertPreferenceData.getRoleId(),
                    taskAlertPreferenceData.getSendToUsers(),
                    taskAlertPreferenceData.getUserIds(),
                    taskAlertPreferenceData.getSendToCreator());
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
    }
    
	private TaskAlertPreferenceDO getDO(TaskAlertPreference taskAlertPreference) {
		TaskAlertPreferenceDO taskAlertPreferenceDO = new TaskAlertPreferenceDO();
		Project project = null;
		try {
			// The entity stores only the project GUID, so the project is loaded again to rebuild
			// its path. If that project is missing, the error is wrapped in SfSystemException.
			project = coreService.getProjectLocal(new ProjectKey(taskAlertPreference.getProject()));
		} catch (NoSuchObjectException e) {
			   throw new SfSystemException(e);
		}
		if (project != null) {
			taskAlertPreferenceDO.setProjectPath(this.coreService.getProjectPath(project));
		} else {
			taskAlertPreferenceDO.setProjectPath(null);
		}
		taskAlertPreferenceDO.setSendAlerts(taskAlertPreference.getSendAlerts());
		taskAlertPreferenceDO.setDaysOverdue(taskAlertPreference.getDaysOverdue());
		taskAlertPreferenceDO.setSendToRole(taskAlertPreference.getSendToRole());
		// A null stored role leaves the transfer object's role unset.
		if (taskAlertPreference.getRoleId() != null) {
			taskAlertPreferenceDO.setRoleId(new RoleKey(taskAlertPreference.getRoleId()));
		}
		taskAlertPreferenceDO.setSendToUsers(taskAlertPreference.getSendToUsers());
		taskAlertPreferenceDO.setUserIds(getUserIds(taskAlertPreference.getUserIds()));
		taskAlertPreferenceDO.setSendToCreator(taskAlertPreference.getSendToCreator());
		return taskAlertPreferenceDO;
	}
	
	/**
	 * An empty array gives "" and not null, so on reading it comes back as an empty array, just as
	 * a stored null does.
	 */
	private String getUserIdString(UserKey[] users) {
		if (users == null) {
			return null;
		}
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < users.length; i++) {
			UserKey userId = users[i];
			if (i > 0) {
				buffer.append(", ");
			}
			buffer.append(userId.getGuid());
		}
		return buffer.toString();
	}
	
  
	public UserKey[] getUserIds(String userIdString) {
		if (userIdString == null) {
			return new UserKey[0];
		}
		Collection userKeys = new ArrayList();
		// Comma and space each act as a separate delimiter, so "a, b" splits into a and b with no
		// empty tokens. A string of only delimiters gives an empty array.
		StringTokenizer stringTokenizer = new StringTokenizer(userIdString, ", ");
		while (stringTokenizer.hasMoreTokens()) {
			String userId = stringTokenizer.nextToken();
			userKeys.add(new UserKey(userId));
		}
		return (UserKey[]) userKeys.toArray(new UserKey[0]);
	}
	

    /**
     * Unlike getPreferenceValue, this throws NoSuchObjectException naming the project id, and it
     * returns the entity itself rather than a transfer object.
     */
    public TaskAlertPreference getTaskAlertPreference(String projectId) throws NoSuchObjectException {
        TaskAlertPreference taskAlertPreference = null;
        try {
            taskAlertPreference = taskAlertPreferenceRepository.findByProject(projectId);
        } catch (NoResultException nre) {
            throw new NoSuchObjectException(projectId, nre);
        }
        return taskAlertPreference;
    }	
}
