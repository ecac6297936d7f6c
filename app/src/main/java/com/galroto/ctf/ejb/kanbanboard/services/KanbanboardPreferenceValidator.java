package com.galroto.ctf.ejb.kanbanboard.services;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidKanbanStatusException;
import com.galroto.ctf.common.exceptions.InvalidKanbanboardNameException;
import com.galroto.ctf.common.exceptions.InvalidTrackerException;
import com.galroto.ctf.common.exceptions.InvalidTrackerStatusException;
import com.galroto.ctf.common.exceptions.KanbanboardNotConfiguredException;
import com.galroto.ctf.common.kanbanboard.KanbanStatusData;
import com.galroto.ctf.dataobject.field.FieldValueData;
import com.galroto.ctf.dataobject.tracker.TrackerData;

import java.util.ArrayList;
import java.util.List;

import javax.enterprise.context.Dependent;

/**
 * Checks a kanban board configuration before it is saved. Each check throws on the first violation
 * it finds.
 */
@Dependent
public class KanbanboardPreferenceValidator {

    private static final Logger smLogger = Logger.getLogger(
        KanbanboardPreferenceValidator.class);

    /**
     * -1 is the lowest accepted WIP minimum and 1000 the highest accepted WIP maximum.
     */
    private final int artifactCountMin = -1;
    private final int artifactCountMax = 1000;

    public KanbanboardPreferenceValidator() {
    }

    public void validateAll(List<TrackerData> trackerDetails,
                            List<String> kanbanBacklogDetails,
                            List<KanbanStatusData> kanbanStatusDetails,
                            String boardName, List<String> allBoardNames) throws KanbanboardNotConfiguredException,
                            InvalidTrackerException, InvalidTrackerStatusException,
                            InvalidKanbanStatusException, InvalidKanbanboardNameException {
        // The tracker check runs first, so kanbanBacklogDetails is non-null and non-empty before
        // the later checks iterate it. kanbanStatusDetails may be null, as create allows.
        this.validateKanbanConfiguredTrackers(trackerDetails, kanbanBacklogDetails);
        this.validateKanbanStatusAndConstraints(kanbanBacklogDetails, kanbanStatusDetails);
        this.validateKanbanStatusMapping(kanbanBacklogDetails, kanbanStatusDetails, trackerDetails);
        this.validateKanbanboardName(boardName, allBoardNames);
    }
    
    /**
     * validate kanban board name
     *
     * @param boardName String
     * @param allBoardNames List
     * @throws InvalidKanbanboardNameException
     */
    public void validateKanbanboardName(String boardName, List<String> allBoardNames) throws InvalidKanbanboardNameException {
        if (StringUtil.isEmpty(boardName)) {
	    throw new InvalidKanbanboardNameException();
	}
	// Names are compared with equals, so the match is exact and case-sensitive. allBoardNames must
	// not be null.
	for (String name : allBoardNames) {
	    if (name.equals(boardName)) {
	        throw new InvalidKanbanboardNameException(
                                        "Duplicate name for kanban board");
            }
	}
     }
    
    /**
     * validate title and count constraints of each kanban status
     *
     * @param selectedTrackersList
     * @param kanbanStatusDetails
     * @throws InvalidKanbanStatusException
     * @throws InvalidTrackerStatusException 
     */
    public void validateKanbanStatusAndConstraints(List<String> selectedTrackersList,
            List<KanbanStatusData> kanbanStatusDetails) throws InvalidKanbanStatusException, InvalidTrackerStatusException {
        if (null != kanbanStatusDetails) {
            for (KanbanStatusData statusDataDetail : kanbanStatusDetails) {
                validateStatusTitle(statusDataDetail.getName());
                validateArtifactCountConstraint(statusDataDetail.getCountWipMin(), statusDataDetail.getCountWipMax());
            }
        }
    }
    
    /**
     * validate validate empty status title and length
     *
     * @param configuredStatusTitle String
     * @throws InvalidKanbanStatusException
     */
    public void validateStatusTitle(String configuredStatusTitle) throws InvalidKanbanStatusException {
        // Up to 64 characters are accepted; 65 or more are rejected.
        if (StringUtil.isEmptyContents(configuredStatusTitle)) {
	    throw new InvalidKanbanStatusException("Attempt to create empty kanban status name: ");
        } else if (configuredStatusTitle.length() > 64) {
	    throw new InvalidKanbanStatusException("Kanban status name should not be more than 64 characters");
        }
    }
    
    /**
     * validate min max constraint values for each status
     *
     * @param configuredStatusArtfCountMin, configuredStatusArtfCountMax int
     * @throws InvalidKanbanStatusException
     */
    public void validateArtifactCountConstraint(int configuredStatusArtfCountMin, int configuredStatusArtfCountMax) throws
                                        InvalidKanbanStatusException {
        // The maximum has only an upper bound of its own. The minimum has only a lower bound.
        if (configuredStatusArtfCountMax > artifactCountMax) {
	    throw new InvalidKanbanStatusException("Invalid minimun contraint for kanban status ");
        } else if (configuredStatusArtfCountMin < artifactCountMin) {
	    throw new InvalidKanbanStatusException("Invalid minimun contraint for kanban status");
        } else if (configuredStatusArtfCountMin >= 0 && configuredStatusArtfCountMax >= 0) {
            if (configuredStatusArtfCountMin > configuredStatusArtfCountMax) {
                throw new InvalidKanbanStatusException("Invalid minimum/maxinum constrain");
	    }
        }
    }

    /**
     * validate kanban status mapping
     *
     * @param selectedTrackersList List
     * @param kanbanStatusDetails  List
     * @param trackerDetailsList  List
     * @throws InvalidTrackerException
     * @throws InvalidTrackerStatusException
     */
    public void validateKanbanStatusMapping(List<String> selectedTrackersList, List<KanbanStatusData> kanbanStatusDetails,
			List<TrackerData> trackerDetailsList) throws InvalidTrackerException, InvalidTrackerStatusException {
        // Status ids from all selected trackers go into one pool. A mapped status passes if any
        // selected tracker has it.
        List<String> trackerStatus = new ArrayList<>();
        for (String selectedTrackerDetail : selectedTrackersList) {
            // Throws InvalidTrackerException when a selected tracker id is not among the available
            // trackers.
            TrackerData trackerDetail = getTracker(selectedTrackerDetail, trackerDetailsList);
            for (FieldValueData statusField : trackerDetail.getStatusValues()) {
                trackerStatus.add(statusField.getId());
            }
        }
        // A null status list, or a status with a null tracker list, maps nothing, as create allows.
        if (null != kanbanStatusDetails) {
            for (KanbanStatusData statusData : kanbanStatusDetails) {
                if (null != statusData.getTrackerStatusList()) {
                    for (String trackerMappedStatus : statusData.getTrackerStatusList()) {
                        if (!trackerStatus.contains(trackerMappedStatus)) {
                            throw new InvalidTrackerStatusException();
                        }
                    }
                }
            }
        }
    }
    
    /**
     * validate that the kanban board has backlog trackers configured
     * and that no more backlog trackers are selected than trackers are available
     *
     * @param trackerDetails List
     * @param kanbanBacklogDetails  List
     * @throws KanbanboardNotConfiguredException, InvalidTrackerException
     */
    private void validateKanbanConfiguredTrackers(List<TrackerData> trackerDetails, List<String> kanbanBacklogDetails)
            throws KanbanboardNotConfiguredException, InvalidTrackerException {
        // Only counts are compared here. For example, 3 backlog trackers with 2 available throws
        // InvalidTrackerException. Unknown ids are caught later by getTracker.
        if (null == kanbanBacklogDetails || kanbanBacklogDetails.isEmpty()) {
	    throw new KanbanboardNotConfiguredException();
        } else if (null == trackerDetails || kanbanBacklogDetails.size() > trackerDetails.size()) {
	    throw new InvalidTrackerException();
	}
    }
    
    /**
     * this method returns tracker data details from the provided list
     *
     * @param trackerId String
     * @param trackerDetails List
     * @return TrackerData trackerDetail
     * @throws InvalidTrackerException
     */
    public TrackerData getTracker(String trackerId, List<TrackerData> trackerDetails) throws InvalidTrackerException {
        TrackerData trackerDetail = null;
        // The first tracker with an equal id wins. Every tracker in the list must have a non-null
        // id.
        trackerDetail = trackerDetails.stream().filter(
                                tracker -> tracker.getId().equals(trackerId)).findFirst().orElse(null);
        if (null == trackerDetail) {
            throw new InvalidTrackerException();
        }
        return trackerDetail;
    }


}
