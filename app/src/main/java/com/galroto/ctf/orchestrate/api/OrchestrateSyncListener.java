/*
 * Sends one state message per tracker of a project to the integrated service when a remote caller
 * asks for it. sendWorldStateMessage first checks the project id and gets an access token for the
 * system user. It then asks checkPermission whether the session holds the project admin
 * permission, calling over SOAP, and confirms that the project is integrated. Only after that does
 * it list the project's trackers inside a system-user transaction. Each tracker's state, stamped
 * with the current time, goes to the shared OrchestrateNotifier, and every failure reaches the
 * caller as a RemoteException.
 */
package com.galroto.ctf.orchestrate.api;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.orchestrate.Message;
import com.galroto.ctf.orchestrate.OrchestrateNotifier;
import com.galroto.ctf.orchestrate.OrchestrateSource;
import com.galroto.ctf.orchestrate.OrchestrateUtil;
import com.galroto.ctf.orchestrate.OrchestrateUtils;
import com.jalvinex.sf.common.SoapClientHelper;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.types.ProjectKey;

import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Date;

import org.json.simple.JSONObject;

public class OrchestrateSyncListener {
    private static final Logger smLogger = Logger.getLogger(OrchestrateSyncListener.class);
    private boolean checkPermission(String sessionId, String projectId) throws RemoteException {
        // Create proxy for APIs for RBAC
        try {
            SoapClientHelper client = new SoapClientHelper("http://localhost:8080/ce-soap60/services/GalroTo");
            // Asks the remote hasPermission2 operation whether the session has the project admin
            // permission on the project; a null or non-Boolean reply fails the cast or unboxing,
            // is caught below and is reported as an invalid session or project.
            Boolean permission = (Boolean)client.invoke("hasPermission2", new Object[]{sessionId, projectId,
                    "Project.admin.admin", projectId});
            return permission;
        } catch (Exception e) {
            //Any exception occured while checking the permission, exception is thrown as authentication fails
            smLogger.error("Error when checking permission:" + e.getMessage());
            throw new RemoteException("SessionId or ProjectId is invalid");
        }

    }

    public void sendWorldStateMessage(String sessionId, String projectId) throws RemoteException {
        if (StringUtil.isEmpty(projectId)) {
            throw new RemoteException("Project id cannot be null/empty.");
        }

        // The token is issued for the system user, not for the calling session, and it is
        // requested before the permission check, so it is fetched even when the check then rejects
        // the caller.
        String accessToken = ServiceUtil.getAuthenticationService().getAccessToken(getSystemUsername(),
                Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()), null);

        //checking the access for the user
        if (!checkPermission(sessionId, projectId)) {
            throw new RemoteException("You do not have permission to perform the operation");
        }

        if (!OrchestrateUtils.isOrchestrateIntegrated(projectId)) {
            throw new RemoteException("Orchestrate is not integrated with the project : " + projectId);
        }

        String timeStamp;
        JSONObject msgBody;

        // the trackers are read as the system user, as TrackerSourceListener does; the finally block clears this
        TransactionUtil.createSystemUserTransaction();
        try {
            OrchestrateNotifier notifier = OrchestrateNotifier.getInstance();
            TrackerList<TrackerRow> trackerList = ServiceUtil.getTrackerService()
                    .listTrackers(new ProjectKey(projectId));

            // Messages go out one tracker at a time; if one send fails, the trackers before it
            // have already been notified and the rest are skipped.
            for (TrackerRow row : trackerList) {
                String trackerId = row.getId().getGuid();

                msgBody = OrchestrateUtils.getTrackerStateMessage(trackerId);
                timeStamp = OrchestrateUtil.getFormattedTimeStamp(new Date());
                msgBody.put("event_time", timeStamp);

                try {
                    notifier.sendMessage(OrchestrateSource.TRACKER, new Message("workitem_settings",
                        msgBody, projectId, trackerId, accessToken));
                } catch (MessagingException e) {
                    // This RemoteException is not one of the types caught below, so it passes
                    // through unchanged once the finally block has cleared the transaction.
                    throw new RemoteException("Unable to send the tracker-state message for " + trackerId, e);
                }
            }
        } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
            throw new RemoteException("Unable to get the trackers data for project " + projectId, e);
        } finally {
            ServiceUtil.getCoreService().clearTransactionContext();
        }
    }
    private String getSystemUsername() {
        return ServiceUtil.getUserService().getSystemUserData().getUsername();
    }
}
