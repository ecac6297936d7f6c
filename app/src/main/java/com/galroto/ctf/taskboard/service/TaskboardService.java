package com.galroto.ctf.taskboard.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.common.server.taskboard.domain.TaskboardPreference;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.List;
import java.util.Map;

/**
 * Local business interface of the TaskboardServiceImpl session bean.
 */
public interface TaskboardService {

    void start() throws SfApplicationException;

    TaskboardPreference createTaskboardPreference(String projectId, String taskTrackerId, String taskEffortField,
            Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses, String... userSessionKey)
            throws InvalidProjectException, InvalidTrackerException, InvalidTrackerStatusException,
            InvalidTrackerEffortException, InvalidTaskboardPreferenceException, TaskboardNotConfiguredException,
            PermissionDeniedException;

    TaskboardPreference getTaskboardPreferenceByProjectId(String projectId, String... userSessionKey)
            throws InvalidProjectException, TaskboardNotConfiguredException;

    TaskboardPreference getTaskboardPreferenceByProjectId(String projectId, boolean verifyLicense,
            String... userSessionKey) throws InvalidProjectException, TaskboardNotConfiguredException;

    void setTaskboardPreference(TaskboardPreference taskboardPreference, String... userSessionKey)
            throws NoSuchObjectException;

    /**
     * Sets the given taskboard preference, verifying the user license only when requested
     */
    void setTaskboardPreference(TaskboardPreference taskboardPreference, boolean verifyLicense,
            String... userSessionKey) throws NoSuchObjectException;

    void setTaskboardPreference(String projectId, String taskTrackerId, String taskEffortField,
            Map<String, String> backlogTrackerDetail, List<String> taskboardStatuses, String... userSessionKey)
            throws NoSuchObjectException, InvalidTrackerException, InvalidProjectException,
            InvalidTrackerEffortException, InvalidTrackerStatusException, InvalidTaskboardPreferenceException,
            TaskboardNotConfiguredException, PermissionDeniedException;

    /**
     * This method is to copy taskboard preference from source projectKey to target project key
     *
     * @param sourceProjectKey
     *            Project key from which taskboard details are copied
     * @param targetProjectKey
     *            Project key for which taskboard details are to be copied
     * @throws InvalidProjectException
     *             If target project has task or backlog tracker which doesn't exists
     * @throws InvalidTrackerException
     *             If tracker is null
     * @throws InvalidTrackerEffortException
     *             If tracker effort not found
     * @throws TaskboardNotConfiguredException
     *             if taskboard is not set up yet
     * @throws InvalidTrackerStatusException
     *             if tracker status not found
     */
    void copyTaskBoardPreference(ProjectKey sourceProjectKey, ProjectKey targetProjectKey, String... userSessionKey)
            throws InvalidProjectException, NoSuchObjectException, InvalidTrackerEffortException,
            InvalidTrackerException, InvalidTaskboardPreferenceException, TaskboardNotConfiguredException,
            InvalidTrackerStatusException;

    /**
     * This method is returns taskboard preference count for the given project id
     *
     *
     * @param projectId
     *            Project Id to get taskboard count
     * @return the taskboard count
     */
    int getTaskBoardCount(String projectId, String... userSessionKey);
}
