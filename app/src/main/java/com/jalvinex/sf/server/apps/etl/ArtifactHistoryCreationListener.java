/*
 * Builds an artifact history record from each item event about artifact history data and stores it
 * through the ETL service, outside the request that raised the event. The nested filter passes
 * only events whose object type is the artifact history type and that are not raised while a
 * project is being deleted. For each passed event, the listener copies the fields of the update
 * data object into a domain ArtifactHistory, turning key objects into guids. It then opens a
 * system-user transaction, resolves the creator, assignee and last modifier to user keys, and
 * inserts the record.
 */
package com.jalvinex.sf.server.apps.etl;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.tf.server.apps.etl.domain.ArtifactHistory;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.etl.ArtifactHistoryDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.event2.Event2Filter;
import com.jalvinex.sf.server.types.ArtifactHistoryType;
import com.jalvinex.sf.server.types.SfKey;

import java.util.Map;

public class ArtifactHistoryCreationListener implements AsynchronousEvent2Listener {

    public void notifyAsynchronousEvent(SfKey id, Event2 event) {
        Event oldEvent = event.getOldEvent();
        // Old events that are null or not ItemEvents are dropped without any work; the cast on the
        // next line assumes the update object is an ArtifactHistoryDO and throws
        // ClassCastException otherwise.
        if (oldEvent != null && oldEvent instanceof ItemEvent) {
            ItemEvent itemEvent = (ItemEvent)oldEvent;
            ArtifactHistoryDO artifactHistoryDO = (ArtifactHistoryDO)itemEvent.getUpdateDO();
            // convert artifactHistoryDO to domain.ArtifactHistory
            ArtifactHistory artifactHistory = createArtifactHistory(artifactHistoryDO);
            // Fields are copied before the transaction opens; only the user lookups and the insert
            // run inside it, and the finally block clears the context even when either of them
            // throws.
            TransactionUtil.createSystemUserTransaction();
            try {
                // Get the newUserService to get guids for user
                setUserIds(artifactHistoryDO, artifactHistory);
                // create the artifacthistory object
                ServiceUtil.getEtlService().createArtifactHistory(artifactHistory);
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

/**
     * This method looks up the user guids and sets createdBy, assignedTo
     * and modifiedBy to artifactHistory object.
     * @param artifactHistoryDO
     * @param artifactHistory
     */
    private void setUserIds(ArtifactHistoryDO artifactHistoryDO, ArtifactHistory artifactHistory) {
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        // The three lookups share one try, so an unknown name stops the rest: an unknown assignee
        // leaves createdBy set but modifiedBy unset, and the record is still inserted with those
        // ids missing.
        try {
            artifactHistory.setCreatedById(userService.getUserKey(artifactHistoryDO.getCreatedBy()));
            artifactHistory.setAssignedToId(userService.getUserKey(artifactHistoryDO.getAssignedTo()));
            artifactHistory.setModifiedById(userService.getUserKey(artifactHistoryDO.getLastModifiedBy()));
        } catch (InvalidUsernameException e) {
/* ignore - user name not found*/        }
    }

    /**
     * Filter for Artifact History Table.
     *
     */
    public static class ArtifactHistoryCreationEventFilter implements Event2Filter {
        public boolean filterPass(Event event) {
            // The cast to ItemEvent is made only outside a project-delete context; any event that
            // reaches this point must be an ItemEvent, or the cast throws.
            if (!event.isProjectDeleteContext()) {
                ItemEvent itemEvent = (ItemEvent)event;
                if (ArtifactHistoryType.getType().equals(itemEvent.getObjectType())) {
                    return true;
                }
            }
            return false;
        }
        /**
         * Rejects every property map, so this filter admits events only through filterPass.
         */
        public boolean match(Map<String, Object> properties) {
            return false;
        }
    }

    /**
     * This method created new ArtifactHistory object and sets the values from ArtifactHistoryDO object.
     * @param artifactHistoryDO
     * @return artifactHistory
     */
    public ArtifactHistory createArtifactHistory(ArtifactHistoryDO artifactHistoryDO) {
        ArtifactHistory artifactHistory = new ArtifactHistory();
        // The artifact id is read without a null check, unlike the optional keys below, so a DO
        // with no artifact id throws NullPointerException here.
        artifactHistory.setArtifactId(artifactHistoryDO.getArtifactId().getGuid());
        artifactHistory.setTitle(artifactHistoryDO.getTitle());
        // Each optional key maps to its guid when present and to null when absent, so missing
        // references are stored as null ids instead of failing.
        artifactHistory.setPlanningFolderId(artifactHistoryDO.getPlanningFolderId() != null ? artifactHistoryDO.getPlanningFolderId().getGuid() : null);
        artifactHistory.setTeamId(artifactHistoryDO.getTeamId() != null ? artifactHistoryDO.getTeamId().getGuid() : null);
        artifactHistory.setDateCreated(artifactHistoryDO.getCreatedDate());
        artifactHistory.setDateModified(artifactHistoryDO.getLastModifiedDate());
        artifactHistory.setOperation(artifactHistoryDO.getOperation());
        artifactHistory.setPriority(artifactHistoryDO.getPriority());
        artifactHistory.setGroupId(artifactHistoryDO.getGroupId());
        artifactHistory.setCategoryId(artifactHistoryDO.getCategoryId());
        artifactHistory.setStatusId(artifactHistoryDO.getStatusId());
        artifactHistory.setCustomerId(artifactHistoryDO.getCustomerId());
        artifactHistory.setEstimatedEffort(artifactHistoryDO.getEstimatedEffort());
        artifactHistory.setActualEffort(artifactHistoryDO.getActualEffort());
        artifactHistory.setRemainingEffort(artifactHistoryDO.getRemainingEffort());
        artifactHistory.setAutosumming(artifactHistoryDO.getAutosumming());
        artifactHistory.setAutoSummingPoints(artifactHistoryDO.getAutoSummingPoints());
        artifactHistory.setPoints(artifactHistoryDO.getPoints());
        // The names differ between the two objects: the resolved release becomes fixed-in, the
        // plain release becomes reported-in, and the folder becomes the tracker id.
        artifactHistory.setFixedInReleaseId(artifactHistoryDO.getResolvedReleaseId() != null ? artifactHistoryDO.getResolvedReleaseId().getGuid() : null);
        artifactHistory.setReportedInReleaseId(artifactHistoryDO.getReleaseId() != null ? artifactHistoryDO.getReleaseId().getGuid() : null);
        artifactHistory.setTrackerId(artifactHistoryDO.getFolderId() != null ? artifactHistoryDO.getFolderId().getGuid() : null);
        artifactHistory.setProjectId(artifactHistoryDO.getProjectId() != null ? artifactHistoryDO.getProjectId().getGuid() : null);
        // The flex field collection is handed over as returned by the DO.
        artifactHistory.setFlexFields(artifactHistoryDO.getFlexFields());
        return artifactHistory;
    }
}
