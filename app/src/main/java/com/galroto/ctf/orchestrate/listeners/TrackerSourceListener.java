/*
 * Receives asynchronous platform events and turns tracker configuration changes and artifact
 * changes into JSON messages for an external integration. notifyAsynchronousEvent opens a
 * system-user transaction and sends folder and field events to trackerStateMessageListener and
 * item events to workItemMessageListener. It clears the transaction context afterwards, even when
 * a listener throws. Each listener resolves the project, stops if the integration is not enabled
 * for it, builds a payload and requests an access token for the current user. It then hands a
 * Message to the shared notifier through sendMessage. The lookup and send exceptions these
 * listeners catch are logged, and the event is then dropped rather than rethrown.
 */
package com.galroto.ctf.orchestrate.listeners;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.orchestrate.Message;
import com.galroto.ctf.orchestrate.OrchestrateNotifier;
import com.galroto.ctf.orchestrate.OrchestrateSource;
import com.galroto.ctf.orchestrate.OrchestrateUtil;
import com.galroto.ctf.orchestrate.OrchestrateUtils;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.FieldEvent;
import com.jalvinex.sf.server.services.event.FolderEvent;
import com.jalvinex.sf.server.services.event.ItemEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.field.FieldDO;
import com.jalvinex.sf.server.services.field.FieldDisplayType;
import com.jalvinex.sf.server.services.tracker.ArtifactDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.ValueMap;

import java.util.Arrays;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Handles tracker (folder), field and artifact (item) events and
 * forwards them to Orchestrate.
 */

public class TrackerSourceListener implements AsynchronousEvent2Listener {

    /**
     * Flex-field key that getTags matches, ignoring case, when it collects the artifact's tags.
     */
    private static final String TAGS_FLEX_FIELD = "tags";

    /**
     * Compared, ignoring case, with the item event's operation to set the payload's "deleted"
     * flag.
     */
    private static final String DELETE_OPERATION = "delete";

    /**
     * Compared, ignoring case, with the artifact's status class to set the payload's "closed"
     * flag.
     */
    private static final String ARTF_CLOSE_STATUS_CLASS = "Close";

    private static final Logger smLogger = Logger.getLogger(TrackerSourceListener.class);

    /**
     * One notifier instance shared by every message this listener sends.
     */
    private static final OrchestrateNotifier smNotifier = OrchestrateNotifier.getInstance();

    /**
     * Dispatch is based on the legacy event wrapped in event2, not on event2 itself.
     */
    public void notifyAsynchronousEvent(SfKey key, Event2 event2) throws SfApplicationException {
        Event event = event2.getOldEvent();

        // The listeners call platform services, so the system-user transaction must exist before
        // dispatch. The finally block clears it so that this context does not outlive the event.
        TransactionUtil.createSystemUserTransaction();
        try {

            if (event instanceof FolderEvent || event instanceof FieldEvent) {
                trackerStateMessageListener(event);
            } else if (event instanceof ItemEvent) {
                workItemMessageListener(event);
            } else {
                // Events of any other type are only logged, and no message is sent.
                smLogger.warn("unknown event " + event.getEventCategory());
            }
        } finally {
            TransactionUtil.clearTransactionContext();
        }
    }

    /**
     * Derives the project and tracker ids, then sends a "workitem_settings" message carrying the
     * tracker-state JSON plus an event_time. A folder event supplies both ids directly. A field
     * event supplies only the field's folder, so the project has to be looked up from that folder.
     */
    public void trackerStateMessageListener(Event event) {
        String projectId;
        String trackerId;

        if (event instanceof FolderEvent) {
            FolderEvent folderEvent = (FolderEvent) event;
            projectId = folderEvent.getProjectData().getId().getGuid();
            trackerId = folderEvent.getObjectId().getGuid();
        } else {
            FieldEvent fieldEvent = (FieldEvent) event;
            FieldDO updateDO = (FieldDO) fieldEvent.getUpdateDO();
            FolderKey folderId = updateDO.getFolderId();

            // only the status dropdown field of a tracker is relevant
            if ((!(folderId instanceof TrackerKey)) || (!"status".equals((updateDO.getName()))) ||
                    (!FieldDisplayType.DROPDOWN.equals(updateDO.getFieldDisplayType()))) {
                // For example, a dropdown field named "status" on a folder that is not a tracker,
                // or a "status" field with another display type, ends here without sending
                // anything.
                return;
            }

            trackerId = folderId.getGuid();
            try {
                // A missing folder means no project can be resolved, so the failure is logged and
                // no message is sent.
                projectId = ServiceUtil.getCoreService().getFolderProjectKey(folderId).getGuid();
            } catch (NoSuchObjectException e) {
                smLogger.error("Unable to get the project id from " + folderId, e);
                return;
            }
        }

        // The integration check can only run after the project id is known, and it runs before any
        // tracker data is fetched.
        if (!OrchestrateUtils.isOrchestrateIntegrated(projectId)) {
            return;
        }

        JSONObject jsonObject;
        try {
            // Get the tracker-state json object
            jsonObject = OrchestrateUtils.getTrackerStateMessage(trackerId);
            // The timestamp is added to the object returned by getTrackerStateMessage, so
            // event_time becomes part of the message payload.
            jsonObject.put("event_time",
                    OrchestrateUtil.getFormattedTimeStamp(event.getEventTime()));
        } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
            smLogger.error("Unable to get the tracker data for " + trackerId, e);
            return;
        }

        // Creating the tracker-state message
        try {
            // The token belongs to whichever user the current transaction context holds, and that
            // context was set up in notifyAsynchronousEvent. The token travels inside the message.
            String username = ServiceUtil.getAuthenticationService().getCurrentUser().getUsername();
            String accessToken = ServiceUtil.getAuthenticationService()
                    .getAccessToken(username,
                            Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()), null);
            sendMessage(new Message("workitem_settings", jsonObject, projectId, trackerId, accessToken));
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Tracker-state message for " + trackerId + " successfully sent to the Orchestrate.");
            }
        } catch (MessagingException e) {
            smLogger.error("Unable to send the tracker-state message for " + trackerId, e);
        }
    }

    /**
     * Builds a "work_item" payload from the artifact carried by the item event and sends it, keyed
     * by project and tracker. The artifact id is read before the integration check only because
     * the log messages need it.
     */
    public void workItemMessageListener(Event event) {
        ItemEvent itemEvent = (ItemEvent) event;
        String projectId = itemEvent.getProjectData().getId().getGuid();
        ArtifactDO artfDO = (ArtifactDO) itemEvent.getUpdateDO();
        String artifactId = artfDO.getId().getGuid();

        if (!OrchestrateUtils.isOrchestrateIntegrated(projectId)) {
            return;
        }

        String trackerId = artfDO.getFolderId().getGuid();
        String trackerStatusFieldId;
        try {
            // The artifact's status name is translated into the id of the tracker's status field
            // value. A status the tracker does not know is logged, and no message is sent.
            trackerStatusFieldId = OrchestrateUtils.getTrackerStatusFieldValueId(trackerId, artfDO.getStatus());
        } catch (NoSuchObjectException e) {
            smLogger.error("Unable to send the work-item message for artifact " + artifactId
                    + ". Invalid tracker status field name : " + artfDO.getStatus(), e);
            return;
        }

        String eventTime = OrchestrateUtil.getFormattedTimeStamp(itemEvent.getEventTime());
        // For example, an operation of "DELETE" or "delete" sets deleted to true, and any other
        // operation sets it to false.
        boolean isDeleted = DELETE_OPERATION.equalsIgnoreCase(itemEvent.getEventOperation());
        // For example, a status class of "close" gives closed = true, and "Open" gives false.
        boolean isClosed = ARTF_CLOSE_STATUS_CLASS.equalsIgnoreCase(artfDO.getStatusClass());

        // Create the work-item json object
        JSONObject data = new JSONObject();
        data.put("event_time", eventTime);
        data.put("id", artifactId);
        data.put("summary", artfDO.getTitle());
        data.put("description", artfDO.getDescription());
        data.put("created_by", artfDO.getCreatedBy());
        data.put("updated_by", artfDO.getLastModifiedBy());
        data.put("assigned_to", artfDO.getAssignedTo());
        data.put("tracker_id", trackerId);
        data.put("priority", artfDO.getPriority());
        data.put("creation_time",
                OrchestrateUtil.getFormattedTimeStamp(artfDO.getCreatedDate()));
        data.put("status_id", trackerStatusFieldId);
        data.put("closed", isClosed);
        data.put("deleted", isDeleted);
        // Tags are sent as a JSON array, which is empty when the artifact has none.
        data.put("tags", getTags(artfDO));

        // Creating the work-item message
        try {
            String username = ServiceUtil.getAuthenticationService().getCurrentUser().getUsername();
            String accessToken = ServiceUtil.getAuthenticationService()
                    .getAccessToken(username,
                            Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()), null);
            sendMessage(new Message("work_item", data, projectId, trackerId, accessToken));
            if (smLogger.isDebugEnabled()) {
                smLogger.debug("Work-item message for " + artifactId + " successfully sent to the Orchestrate.");
            }
        } catch (MessagingException e) {
            smLogger.error("Unable to send the work-item message for artifact : " + artifactId, e);
        }
    }


    /**
     * Walks every flex field and keeps only entries whose key equals "tags" ignoring case and
     * whose value is a String array. For example, {"Tags": ["ui","bug"]} yields ["ui","bug"]. A
     * tags value held as a single String is skipped. Keys that differ only in case all contribute,
     * in iteration order.
     */
    @SuppressWarnings("unchecked")
    private JSONArray getTags(ArtifactDO artfDO) {
        JSONArray tagsList = new JSONArray();

        ValueMap flexFields = artfDO.getFlexFields();
        Set<Map.Entry<String, Object>> entrySet = flexFields.entrySet();

        for (Iterator<Map.Entry<String, Object>> i = entrySet.iterator(); i.hasNext(); ) {
            Map.Entry<String, Object> entry = i.next();
            if (TAGS_FLEX_FIELD.equalsIgnoreCase(entry.getKey()) && entry.getValue() instanceof String[]) {
                String[] values = (String[]) entry.getValue();
                for (String value : values) {
                    tagsList.add(value);
                }
            }
        }

        return tagsList;
    }

    /**
     * Every message from this listener is tagged with the TRACKER source.
     */
    private void sendMessage(Message msg) throws MessagingException {
        smNotifier.sendMessage(OrchestrateSource.TRACKER, msg);
    }
}
