package com.galroto.ctf.tracker.listeners;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.field.service.FieldService;
import com.jalvinex.sf.server.apps.sfmain.monitoring.MonitoringEventFilter;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.etl.ArtifactHistoryDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.EventFilter;
import com.jalvinex.sf.server.services.event.EventListener;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.field.InvalidFieldValueException;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.ArtifactHistoryType;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FieldValueKey;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Records the history of artifacts for the data warehouse: for every artifact event it sends an
 * event carrying an artifact history entry, the state of the artifact after the operation with the
 * ids of its status, category, group and customer values. The entry is stored asynchronously by
 * the artifact history creation listener.
 */
public class ArtifactHistoryListener implements EventListener {

    private static final Logger smLogger = Logger.getLogger(ArtifactHistoryListener.class);

    public void notifyEvent(Event event) throws SfApplicationException {
        ItemEvent itemEvent = (ItemEvent) event;
        ArtifactDO artifact = (ArtifactDO) itemEvent.getUpdateDO();
        // The entry is no change of its own: the artifact's event already tells its monitors.
        boolean bypassingMonitoring = MonitoringEventFilter.isBypassingMonitoring();
        MonitoringEventFilter.setBypassingMonitoring(true);
        try {
            ItemEvent.notifyCreate(createArtifactHistory(artifact, event.getEventOperation()));
        } finally {
            MonitoringEventFilter.setBypassingMonitoring(bypassingMonitoring);
        }
    }

    /**
     * @return the history entry of the artifact after the operation
     */
    private ArtifactHistoryDO createArtifactHistory(ArtifactDO artifact, String operation) {
        ArtifactHistoryDO history = new ArtifactHistoryDO();
        history.setType(ArtifactHistoryType.getType());
        // the entry is about the artifact, so it carries the artifact's key and place
        history.setId(artifact.getId());
        history.setArtifactId(new ArtifactKey(artifact.getId().getGuid()));
        history.setOperation(operation);
        history.setProjectId(artifact.getProjectId());
        history.setFolderId(artifact.getFolderId());
        history.setPath(artifact.getPath());
        history.setPlanningFolderId(artifact.getPlanningFolderId());
        history.setTeamId(artifact.getTeamId());
        history.setTitle(artifact.getTitle());
        history.setDescription(artifact.getDescription());
        history.setVersion(artifact.getVersion());
        history.setCreatedBy(artifact.getCreatedBy());
        history.setCreatedDate(artifact.getCreatedDate());
        history.setLastModifiedBy(artifact.getLastModifiedBy());
        history.setLastModifiedDate(artifact.getLastModifiedDate());
        history.setAssignedTo(artifact.getAssignedTo());
        history.setStatus(artifact.getStatus());
        history.setStatusClass(artifact.getStatusClass());
        history.setCategory(artifact.getCategory());
        history.setGroup(artifact.getGroup());
        history.setCustomer(artifact.getCustomer());
        history.setPriority(artifact.getPriority());
        history.setEstimatedEffort(artifact.getEstimatedEffort());
        history.setActualEffort(artifact.getActualEffort());
        history.setRemainingEffort(artifact.getRemainingEffort());
        history.setPoints(artifact.getPoints());
        history.setAutosumming(artifact.getAutosumming());
        history.setAutoSummingPoints(artifact.getAutoSummingPoints());
        history.setCloseDate(artifact.getCloseDate());
        history.setReleaseId(artifact.getReleaseId());
        history.setResolvedReleaseId(artifact.getResolvedReleaseId());
        history.setFlexFields(artifact.getFlexFields());

        FolderKey trackerKey = artifact.getFolderId();
        history.setStatusId(getFieldValueId(trackerKey, "status", artifact.getStatus()));
        history.setCategoryId(getFieldValueId(trackerKey, "category", artifact.getCategory()));
        history.setGroupId(getFieldValueId(trackerKey, "group", artifact.getGroup()));
        history.setCustomerId(getFieldValueId(trackerKey, "customer", artifact.getCustomer()));
        return history;
    }

    /**
     * @return the id of the value of the tracker's field, or null if the tracker has no such value
     */
    private String getFieldValueId(FolderKey trackerKey, String fieldName, String value) {
        if (trackerKey == null || value == null) {
            return null;
        }
        try {
            FieldService fieldService = ServiceUtil.getFieldService();
            FieldValueKey valueKey = fieldService.getFieldValueKey(trackerKey, fieldName, value, new UserSessionKey[0]);
            return valueKey.getGuid();
        } catch (InvalidFieldValueException e) {
            smLogger.debug("No " + fieldName + " value '" + value + "' in tracker " + trackerKey.getGuid());
            return null;
        } catch (NoSuchObjectException e) {
            smLogger.debug("No tracker " + trackerKey.getGuid());
            return null;
        }
    }

    /**
     * Lets through the events about artifacts, except those sent while a project is deleted.
     */
    public static class ArtifactHistoryEventFilter implements EventFilter {

        public boolean filterPass(Event event) {
            return event instanceof ItemEvent && !event.isProjectDeleteContext()
                    && ArtifactType.getType().equals(((ItemEvent) event).getObjectType());
        }
    }
}
