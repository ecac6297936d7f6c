package com.galroto.ctf.ejb.taskboard.services;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidTaskboardPreferenceException;
import com.galroto.ctf.common.exceptions.InvalidTrackerEffortException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.TaskboardNotConfiguredException;
import com.galroto.ctf.dataobject.field.FieldData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.TrackerData;
import com.google.common.collect.Lists;

import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.enterprise.context.Dependent;

/**
 * Contain helper methods for validations
 * 
 */
@Dependent
public class TaskboardPreferenceValidator {

    /** The logger instance */
    private static final Logger smLogger = Logger.getLogger(TaskboardPreferenceValidator.class);

    /**
     * Validate the given taskboard settings (Task tracker Id, task effort Id, backlog tracker details(tracker Id --
     * effort Map) and task statuses).
     * 
     * @param taskTrackerId
     *            Task tracker Id
     * @param taskEffortField
     *            Task effort Id
     * @param backlogTrackerDetail
     *            backlog tracker (tracker Id -- effort Map) details
     * @param taskStatuses
     *            task statuses
     */
    public void validateAll(List<TrackerData> trackerDetails, String taskTrackerId, String taskEffortField,
            Map<String, String> backlogTrackerDetail, List<String> taskStatuses) throws InvalidTrackerException,
            InvalidTrackerEffortException, InvalidTrackerStatusException, InvalidTaskboardPreferenceException,
            TaskboardNotConfiguredException {

        // Step-1 : Validate the setting
        validateSetting(taskTrackerId, backlogTrackerDetail, taskStatuses);

        // Step-2 : Validate the taskboard tracker status
        validateTrackerStatus(taskStatuses, taskTrackerId, trackerDetails);

        // Step -3 : Validate the backlog tracker effort
        for (Map.Entry<String, String> entry : backlogTrackerDetail.entrySet()) {
            validateTrackerEffortField(entry.getValue(), entry.getKey(), trackerDetails);
        }

        // Step -4 : Validate the task tracker effort
        validateTrackerEffortField(taskEffortField, taskTrackerId, trackerDetails);
    }

    /**
     * Helper method to find the TrackerData by given Id
     * 
     * @param trackerId
     *            Tracker Id
     * @param trackerDetails
     *            All the trackers details
     * @throws InvalidTrackerException
     */
    public TrackerData getTracker(String trackerId, List<TrackerData> trackerDetails) throws InvalidTrackerException {

        TrackerData trackerDetail = null;
        try {
            trackerDetail =
                    trackerDetails.stream().filter(tracker -> tracker.getId().equals(trackerId)).findFirst().get();
        } catch (NoSuchElementException e) {
            throw new InvalidTrackerException();
        }
        if (trackerDetail == null) {
            throw new InvalidTrackerException();
        }
        return trackerDetail;
    }

    /**
     * Helper method to check if the effort field id is part of the effort package or not
     * 
     * @param effortFieldId
     *            Effort field Id
     * @param trackerId
     *            tracker Id
     * @param trackerDetails
     *            all the tracker details
     * @throws InvalidTrackerException
     * @throws InvalidTrackerEffortException
     */
    public void validateTrackerEffortField(String effortFieldId, String trackerId, List<TrackerData> trackerDetails)
            throws InvalidTrackerException, InvalidTrackerEffortException {
        TrackerData trackerDetail = getTracker(trackerId, trackerDetails);

        if (!StringUtil.isEmpty(effortFieldId)) {
            List<FieldData> effortEntries = trackerDetail.getEffortFields();

            try {
                effortEntries.stream()
                        .filter(entry -> entry.getId().equals(effortFieldId) && !entry.isDisabled()).findFirst().get();

            } catch (NoSuchElementException e) {
                smLogger.warn("Invalid effort Exception  trackerId:" + trackerId + " effortId:" + effortFieldId);
                throw new InvalidTrackerEffortException();
            }
        }
    }

    /**
     * Helper method to validate the taskboard status fields
     * 
     * @param trackerId
     *            Board's tracker Id
     * @param trackerDetails
     *            all the trackers details
     * @throws InvalidTrackerException
     * @throws InvalidTrackerStatusException
     */
    public void validateTrackerStatus(List<String> taskboardStatuses, String trackerId, List<TrackerData> trackerDetails)
            throws InvalidTrackerStatusException, InvalidTrackerException {

        TrackerData trackerDetail = getTracker(trackerId, trackerDetails);

        List<FieldValueData> statusValues = trackerDetail.getStatusValues();

        for (String statusId : taskboardStatuses) {
            try {
                statusValues.stream().filter(value -> value.getId().equals(statusId)).findFirst().get();
            } catch (NoSuchElementException e) {
                throw new InvalidTrackerStatusException();
            }
        }
    }

    /**
     * Helper method to validate the taskboard settings (if any one is missing taskboard setting is invalid)
     * 
     * @param taskTrackerId
     *            Task tracker Id
     * @param backlogTrackerDetail
     *            backlog tracker(tracker Id --- effort Field Id map) details
     * @param taskStatuses
     *            task statuses
     * @throws InvalidTaskboardPreferenceException
     * @throws TaskboardNotConfiguredException
     */
    public void validateSetting(String taskTrackerId, Map<String, String> backlogTrackerDetail,
            List<String> taskStatuses) throws InvalidTaskboardPreferenceException, TaskboardNotConfiguredException {

        if (StringUtil.isEmpty(taskTrackerId) && (backlogTrackerDetail == null || backlogTrackerDetail.isEmpty())) {
            throw new TaskboardNotConfiguredException();
        } else if (StringUtil.isEmpty(taskTrackerId)) {
            throw new InvalidTaskboardPreferenceException("No task tracker");
        } else if (backlogTrackerDetail == null || backlogTrackerDetail.isEmpty()) {
            throw new InvalidTaskboardPreferenceException("No backlog tracker");
        } else if (taskStatuses == null || taskStatuses.size() < 2) {
            throw new InvalidTaskboardPreferenceException("Minimum task statuses");
        }
    }

    /**
     * Validates if the tracker effort field is valid or not
     * 
     * @param trackerId
     *            Tracker Id
     * @param effortFieldId
     *            Effort field Id
     * @param trackerList
     *            List of trackers contain the given trackerId and effort field Id
     */
    public boolean isTrackerEffortValid(String trackerId, String effortFieldId, List<TrackerData> trackerList) {
        boolean isValidEffort = false;
        try {
            validateTrackerEffortField(effortFieldId, trackerId, trackerList);
            isValidEffort = true;
        } catch (InvalidTrackerException | InvalidTrackerEffortException e) {
            // Do Nothing
        }

        return isValidEffort;
    }

    /**
     * Validates if the tracker status field is valid or not
     * 
     * @param trackerId
     *            tracker Id
     * @param statusFieldId
     *            status field Id
     * @param trackerList
     *            List of trackers contain the given trackerId and status field Id
     */
    public boolean isTrackerStatusValid(String trackerId, String statusFieldId, List<TrackerData> trackerList) {
        boolean isValidStatus = false;
        try {
            validateTrackerStatus(Lists.newArrayList(statusFieldId), trackerId, trackerList);
            isValidStatus = true;
        } catch (InvalidTrackerException | InvalidTrackerStatusException e) {
            if (e instanceof InvalidTrackerException) {
                smLogger.warn("Invalid Tracker Exception trackerId:" + trackerId);
            } else {
                smLogger.warn("Invalid Status field Exception statusId:" + statusFieldId);
            }
        }

        return isValidStatus;
    }

}
