/*
 * Listens for asynchronous role and user events and turns them into JSON messages on a message
 * queue that the event-queue integration reads. notifyAsynchronousEvent dispatches on the category
 * of the wrapped old event. Role membership, role operation and role group changes resolve the
 * affected projects and users, work out each user's current event-queue permissions and send one
 * permission message per user. User updates send a settings message instead. Each send builds a
 * new messaging client from queue connection data, looked up first in a per-user in-memory map,
 * then in stored integration data, and last through the integration's queue-info HTTP API, whose
 * answer is stored for later.
 */
package com.galroto.ctf.eventq.listeners;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.util.TransactionUtil;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.orchestrate.IgnoreSSLValidationHttpClientExecutor;
import com.galroto.ctf.orchestrate.InvalidMessagingConfigurationException;
import com.galroto.ctf.orchestrate.OrchestrateConfiguration;
import com.galroto.ctf.orchestrate.OrchestrateConstants;
import com.galroto.ctf.orchestrate.OrchestrateUtil;
import com.galroto.ctf.orchestrate.rabbitmq.OrchestrateRabbitMQClient;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.rbac.service.RBACService;
import com.galroto.ctf.saturn.common.messaging.MessagingClient;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.access.rbac.RoleDO;
import com.jalvinex.sf.server.services.event.Event;
import com.jalvinex.sf.server.services.event.RoleGroupEvent;
import com.jalvinex.sf.server.services.event.RoleMembershipEvent;
import com.jalvinex.sf.server.services.event.RoleOperationEvent;
import com.jalvinex.sf.server.services.event.UserEvent;
import com.jalvinex.sf.server.services.event2.AsynchronousEvent2Listener;
import com.jalvinex.sf.server.services.event2.Event2;
import com.jalvinex.sf.server.services.group.GroupMemberList;
import com.jalvinex.sf.server.services.group.GroupMemberRow;
import com.jalvinex.sf.server.services.group.InvalidGroupnameException;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.GroupKey;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.PluggableLinkType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RoleKey;
import com.jalvinex.sf.server.types.SfKey;
import com.jalvinex.sf.server.types.TimeZoneHandler;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RoleSourceListener implements AsynchronousEvent2Listener {

    private static final Logger smLogger = Logger.getLogger(RoleSourceListener.class);
    private static final String QUEUE_INFO = "queue_info";
    /**
     * Queue name given to every configuration built here; validateConfiguration rejects a
     * configuration whose queue name is empty.
     */
    private static final String QUEUE_NAME = "eventq.ctf_user_permissions";
    /**
     * Top-level key of both message kinds; the nested key (EVENTQ_PERMISSION or EVENTQ_USER_DATA)
     * tells the permission message from the settings message.
     */
    private static final String CTF_USER_PERMISSION = "ctf_user_permission";
    private static final String EVENTQ_USER_DATA = "eventq_user_data";
    private static final String EVENTQ_PERMISSION = "eventq_permission";
    private static final String PROJECT_ID = "project_id";
    private static final String USERNAME = "username";
    private static final String USER_STATUS = "status";
    private static final String SITE_ADMIN = "siteadmin";
    private static final String DELETED = "deleted";
    private static final String TIME_ZONE = "timezone";
    /**
     * A user status equal to this text makes the settings message report deleted as true.
     */
    private static final String USER_STATUS_REMOVED = "Removed";
    private static final String USER_PERMISSION = "user_permission";
    /**
     * Queue connection data cached per current user key; getQueueConfigData fills it from stored
     * integration data, and this class never removes or replaces an entry.
     */
    private ConcurrentHashMap<UserKey, NamedValues> mQueueMap = new ConcurrentHashMap<UserKey, NamedValues>();
    /**
     * Resolved on first use by getNamespaceKey and shared by all instances.
     */
    private static IntegrationDataNamespaceKey smNamespaceKey = null;
    /**
     * Cached after the first successful lookup; a failed lookup leaves it null, so the next call
     * tries again.
     */
    private static String smBaseUrl = null;
    /**
     * Operations checked for each user, built once by getEventqOperations and shared by all
     * instances.
     */
    private static List<Operation> smEventqOperations = null;
    private static boolean smIgnoreSSLValidation = false;

    static {
        // Read once when the class is loaded, so later changes to the option are not seen by this
        // listener.
        String validateCerts = SfGlobalOptionsManager.getOptions().getOption("sfmain.ssl.validate_certs");
        if ("false".equalsIgnoreCase(validateCerts)) {
            // When sfmain.ssl.validate_certs is "false" in any letter case, the clients this
            // listener builds skip SSL certificate and host name validation.
            smIgnoreSSLValidation = true;
        }
    }

    /**
     * This method will handle the Asynchronous role and user events.
     */
    @Override
    public void notifyAsynchronousEvent(SfKey id, Event2 event) throws SfApplicationException {
        // Only events that wrap an old-style Event are handled; any other event returns without
        // doing anything.
        Event oldEvent = event.getOldEvent();
        if (oldEvent != null) {
            // All service calls below run in a system user transaction, which the finally block
            // clears whether the handling succeeds or fails.
            TransactionUtil.createSystemUserTransaction();
            try {
                RBACService rbacService = ServiceUtil.getRBACService();
                // Categories other than the four tested here fall through and send nothing.
                if ("RoleMembership".equals(oldEvent.getEventCategory())) {
                    RoleMembershipEvent rmEvent = (RoleMembershipEvent)oldEvent;
                    ProjectPath projectPath = rmEvent.getRoleProject();
                    String projectId = getProjectId(projectPath);
                    // Resolved before the role's operations are listed, so a project with no link
                    // to the plug throws EventqNotAssociatedException and the event is skipped.
                    String linkId = getLinkId(projectId);
                    // The role matters only if it grants at least one event-queue operation; an
                    // empty list sends no message.
                    List<String> permissions = rbacService.listEventqOperations(rmEvent.getRoleId());
                    if (!permissions.isEmpty()) {
                        FolderPath folderPath = new FolderPath(projectPath, linkId);
                        // Only the first entry of the event's member array gets a message.
                        sendUserEventqPermissionMessage(projectId, projectPath, folderPath, rmEvent.getRoleMembers()[0], rmEvent.getEventTime());
                    }
                } else if ("RoleOperation".equals(oldEvent.getEventCategory())) {
                    RoleOperationEvent opEvent = (RoleOperationEvent)oldEvent;
                    Operation operation = opEvent.getOperation();
                    // Changes to operations outside the event-queue set are ignored.
                    if (OrchestrateConstants.EVENTQ_OPERATION_NAMES.contains(operation.getName())) {
                        String roleId = opEvent.getRoleId();
                        // Check if role is global role then send message for all
                        // users of all projects, else send message for
                        // particular project's users
                        RoleDO roleDO = rbacService.getRole(new RoleKey(roleId));
                        if ("Global".equals(roleDO.getRoleType())) {
                            // A global role can apply in many projects, so this overload walks
                            // every project the role is used in.
                            sendUserEventqPermissionMessage(roleId, opEvent.getEventTime());
                        } else {
                            // For a project role, getLinkId throws when the project has no link,
                            // ending the handling through the catch below.
                            ProjectPath projectPath = opEvent.getRoleProject();
                            String projectId = getProjectId(projectPath);
                            FolderPath folderPath = new FolderPath(projectPath, getLinkId(projectId));
                            sendUserEventqPermissionMessage(roleId, projectId, projectPath, folderPath, opEvent.getEventTime());
                        }
                    }
                } else if ("RoleGroup".equals(oldEvent.getEventCategory())) {
                    RoleGroupEvent rgEvent = (RoleGroupEvent)oldEvent;
                    ProjectPath projectPath = rgEvent.getRoleProject();
                    String projectId = getProjectId(projectPath);
                    String linkId = getLinkId(projectId);
                    List<String> permissions = rbacService.listEventqOperations(rgEvent.getRoleId());
                    if (!permissions.isEmpty()) {
                        FolderPath folderPath = new FolderPath(projectPath, linkId);
                        // Only the first group named in the event is used; each of its active
                        // members gets a message, and a null member list sends none.
                        String groupName = rgEvent.getGroup()[0];
                        GroupKey groupKey = ServiceUtil.getGroupService().getGroupKey(groupName);
                        GroupMemberList members = ServiceUtil.getGroupService().getActiveGroupMembers(groupKey);
                        if (members != null) {
                            for (Iterator i = members.iterator(); i.hasNext();) {
                                GroupMemberRow row = (GroupMemberRow)i.next();
                                sendUserEventqPermissionMessage(projectId, projectPath, folderPath, row.getUsername(), rgEvent.getEventTime());
                            }
                        }
                    }
                } else if ("object.user".equals(oldEvent.getEventCategory())) {
                    UserEvent userEvent = (UserEvent)oldEvent;
                    UserDO changedData = (UserDO)userEvent.getUpdateDO();
                    String status = changedData.getStatus().toString();
                    Boolean siteAdmin = changedData.getIsSuperUser();
                    String userName = changedData.getUsername();
                    TimeZone timeZone = changedData.getTimeZone();
                    // Derived from the status text: a status of "Removed" gives true, any other
                    // status gives false.
                    Boolean deleted = status.equals(USER_STATUS_REMOVED);
                    sendUserSettingsMessage(userName, status, siteAdmin, deleted, userEvent.getEventTime(), timeZone);
                }
            } catch (EventqNotAssociatedException e) {
                smLogger.debug("EventQ not associated, skipping notification.", e);
            } catch (NoSuchObjectException | InvalidGroupnameException | RBACPermissionDeniedException
                    | MessagingException e) {
                smLogger.warn("Could not send EventQ permission.", e);
            } finally {
                TransactionUtil.clearTransactionContext();
            }
        }
    }

    private String getProjectId(ProjectPath projectPath) {
        // The project GUID serves as the project id in lookups and in the message body.
        return ServiceUtil.getCoreService().getProjectKey(projectPath).getGuid();
    }

    // separate linkId retrieval from FolderPath instantiation in order to validate that eventq is associated to the project.
    private String getLinkId(String projectId) throws MessagingException {
        // Turns the lookup's NoSuchObjectException into EventqNotAssociatedException, so callers
        // can tell an unlinked project apart from other lookup failures.
        try {
            return ServiceUtil.getPluggableService().getLinkIdByPlugName(projectId, "EventQ");
        } catch (NoSuchObjectException e) {
            throw new EventqNotAssociatedException("EventQ is not associated to project " + projectId, e);
        }
    }

    /**
     * Builds the operation list on first call by composing each name as plug id, dot, permission,
     * dot, permission; a plug id P and permission N give "P.N.N".
     */
    private synchronized List<Operation> getEventqOperations() throws NoSuchObjectException {
        if (smEventqOperations == null) {
            String plugId = ServiceUtil.getPluggableService().getPlugIdByPlugName("EventQ");
            PluggableLinkType pluggableLinkType = new PluggableLinkType();
            // Six is only the starting capacity; the list grows if the name set is larger.
            smEventqOperations = new ArrayList<Operation>(6);
            for (String permission : OrchestrateConstants.EVENTQ_OPERATION_NAMES) {
                smEventqOperations.add(pluggableLinkType.findOperationByName(plugId + "." + permission + "." + permission));
            }
        }
        return smEventqOperations;
    }

    /**
     * This method will send the EventQ permission message to queue for the users of the given role in every project of the role
     * where EventQ is associated.
     * 
     * @param roleId
     *            Role id
     * @param eventTime
     *            DateTime of the event
     */
    private void sendUserEventqPermissionMessage(String roleId, Date eventTime) throws MessagingException {

        // Projects where the role is used; a null result sends nothing.
        List<String> projectIds = ServiceUtil.getRBACService().getProjectIds(roleId);
        if (projectIds != null) {
            String linkId = null;
            ProjectPath projectPath = null;
            FolderPath folderPath = null;
            CoreService coreSvc = ServiceUtil.getCoreService();
            PluggableService plugSvc = ServiceUtil.getPluggableService();
            for (String projectId : projectIds) {
                // Each project is handled on its own, so a project without the link is skipped and
                // the remaining projects still get messages.
                try {
                    //Get the EventQ link id if EventQ is installed on project
                    linkId = plugSvc.getLinkIdByPlugName(projectId, "EventQ");
                    projectPath = coreSvc.getProjectPath(new ProjectKey(projectId));
                    folderPath = new FolderPath(projectPath, linkId);
                    sendUserEventqPermissionMessage(roleId, projectId, projectPath, folderPath, eventTime);
                } catch (NoSuchObjectException e) {
                    // A skipped project is logged only when debug logging is on.
                    if (smLogger.isDebugEnabled()) {
                        smLogger.warn("Could not send eventq permission for " + projectId, e);
                    }
                }
            }
        }
    }

    private void sendUserEventqPermissionMessage(String roleId, String projectId, ProjectPath projectPath, FolderPath folderPath, Date eventTime) throws MessagingException {
        // Every user holding the role in the project gets a separate message, and each message
        // first waits one second, so 30 users take at least 30 seconds.
        List<String> usernames = ServiceUtil.getRBACService().getUsernames(roleId, projectId);
        if (usernames != null) {
            for (String username : usernames) {
                sendUserEventqPermissionMessage(projectId, projectPath, folderPath, username, eventTime);
            }
        }
    }

    /**
     * Sends the user's full current set of granted operations, not a difference; an empty list is
     * still sent and means the user now holds none.
     */
    private void sendUserEventqPermissionMessage(String projectId, ProjectPath projectPath, FolderPath folderPath, String username, Date eventTime) throws MessagingException {
        try {
            //Pause one second before checking the user's permissions.
            Thread.sleep(1000);
            AccessControlService accessControlSvc = ServiceUtil.getAccessControlService();
            List<String> userPermissions = new ArrayList<String>();
            for (Operation operation : getEventqOperations()) {
                // Each operation is checked against the project path and the folder path of the
                // plug link.
                if (accessControlSvc.hasGeneralPermission(username, projectPath, operation, folderPath)) {
                    userPermissions.add(operation.getName());
                }
            }
            sendMessage(eventTime, projectId, username, userPermissions);
        } catch (NoSuchObjectException e) {
            // A missing object while checking permissions stops the send and reaches the caller as
            // a messaging failure.
            throw new CouldNotSendMessageException("Could not send EventQ permission", e);
        } catch (InterruptedException e) {
            // Restores the interrupt flag before rethrowing, so code further up the thread can
            // still see the interruption.
            Thread.currentThread().interrupt();
            throw new CouldNotSendMessageException("Could not send EventQ permission for user " + username + " in " + projectId, e);
        } catch (InvalidUsernameException e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.warn("Could not send EventQ permission for user " + username + " in " + projectId, e);
            }
        }
    }

    private String getBaseUrl() throws MessagingException {
        if (null == smBaseUrl) {
            try {
                // A missing plug leaves smBaseUrl null and surfaces as a send failure.
                smBaseUrl = ServiceUtil.getPluggableService().getBaseUrlByPlugName("EventQ");
            } catch (NoSuchObjectException e) {
                throw new CouldNotSendMessageException("EventQ integration is not found", e);
            }
        }
        return smBaseUrl;
    }

    /**
     * This method will send the message to queue. Message will contain event_time,project ID,username and user permission.
     * 
     * @param eventTime
     *            DateTime of the event
     * @param projectId
     *            ProjectId on which event occurred
     * @param username
     *            Name of the user
     * @param userPermissions
     *            Newly changed user permissions to send
     */
    private void sendMessage(Date eventTime, String projectId, String username, List<String> userPermissions) throws MessagingException {
        // Builds
        // {"ctf_user_permission":{"eventq_permission":{"event_time":...,"project_id":...,"username":...,"user_permission":[...]}}};
        // a user with one granted operation N gets ["N"] as the array.
        JSONObject permission = new JSONObject();
        permission.put("event_time", OrchestrateUtil.getFormattedTimeStamp(eventTime));
        permission.put(PROJECT_ID, projectId);
        permission.put(USERNAME, username);
        JSONArray perms = new JSONArray();
        for (String perm : userPermissions) {
            perms.add(perm);
        }
        permission.put(USER_PERMISSION, perms);
        JSONObject eventqPermission = new JSONObject();
        eventqPermission.put(EVENTQ_PERMISSION, permission);
        JSONObject message = new JSONObject();
        message.put(CTF_USER_PERMISSION, eventqPermission);
        // A new client is built for every message, so the connection data is looked up again on
        // each send.
        MessagingClient<String> client = getClient();
        client.sendMessage(message.toJSONString());
    }

    /**
     * This method will send the message to queue when user's settings change. Message will contain username, status, siteadmin, deleted, timezone and event_time.
     * 
     * @param name
     *            User's name
     * @param status
     *            User's current status
     * @param siteadmin
     *            User's site admin status
     * @param deleted
     *            If user is deleted
     * @param eventTime
     *            Datetime of the event
     * @param timeZone
     *            User's timezone
     */
    private void sendUserSettingsMessage(String name, String status, Boolean siteadmin, Boolean deleted, Date eventTime, TimeZone timeZone) throws MessagingException {
        // Builds {"ctf_user_permission":{"eventq_user_data":{...}}} holding username, status,
        // siteadmin, deleted, timezone and event_time.
        JSONObject eventq_user_data = new JSONObject();
        eventq_user_data.put(USERNAME, name);
        eventq_user_data.put(USER_STATUS, status);
        eventq_user_data.put(SITE_ADMIN, siteadmin);
        eventq_user_data.put(DELETED, deleted);
        TimeZoneHandler tzHandler = new TimeZoneHandler();
        // The time zone is formatted by TimeZoneHandler and stored as text.
        eventq_user_data.put(TIME_ZONE, tzHandler.formatTimeZone(timeZone).toString());
        eventq_user_data.put("event_time", OrchestrateUtil.getFormattedTimeStamp(eventTime));
        JSONObject userSettings = new JSONObject();
        userSettings.put(EVENTQ_USER_DATA, eventq_user_data);
        JSONObject message = new JSONObject();
        message.put(CTF_USER_PERMISSION, userSettings);
        MessagingClient<String> client = getClient();
        // In json-simple, toString on a JSONObject returns the same JSON text as toJSONString.
        client.sendMessage(message.toString());
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private MessagingClient<String> getClient() throws MessagingException {
        try {
            // The raw cast adapts the client to MessagingClient<String>; checked errors from
            // setting up its connection are logged and rethrown as a send failure.
            return (MessagingClient) new OrchestrateRabbitMQClient(getOrchestrateConfiguration());
        } catch (NoSuchAlgorithmException | KeyManagementException | URISyntaxException e) {
            smLogger.error("EventQ notification failed : " + e.getMessage(), e);
            throw new CouldNotSendMessageException("Unable to get client connection.", e);
        }
    }

    private OrchestrateConfiguration getOrchestrateConfiguration() throws MessagingException {

        OrchestrateConfiguration configuration = null;
        // Stored data is used only when it is present and not empty; otherwise the queue-info API
        // is called.
        NamedValues data = getQueueConfigData();
        if (data != null && !data.isEmpty()) {
            // Keys match those written by saveQueueConfigData; the last constructor argument is
            // left null.
            configuration = new OrchestrateConfiguration(data.get("queue_server"), data.get("queue_username"),
                    data.get("queue_password"), QUEUE_NAME, null);
        } else {
            // No stored queue data, so call the permission queue API.
            configuration = getEventqQueueData();
        }
        // Applied to both sources, so a null configuration (for example after a 404 from the API)
        // or an empty field stops the send.
        validateConfiguration(configuration);
        return configuration;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private OrchestrateConfiguration getEventqQueueData() throws MessagingException {

        Client client = null;
        try {
            // A base URL B gives the endpoint B + "/api/6/permission_queue_info".
            String endPoint = getBaseUrl() + "/api/6/permission_queue_info";
            // Skips certificate validation when the class-load option turned it off.
            client = IgnoreSSLValidationHttpClientExecutor.newClient(smIgnoreSSLValidation);
            Invocation.Builder clientRequest = client.target(endPoint).request();
            // The request carries an access token issued for the current user, sent in the session
            // header.
            String username = ServiceUtil.getAuthenticationService().getCurrentUser().getUsername();
            clientRequest.header("X-Orchestrate-Session",
                    ServiceUtil.getAuthenticationService().getAccessToken(username, Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()), null));
            clientRequest.header("Content-Type", "application/json");
            Response clientResponse = clientRequest.get();
            // A 404 means no queue info is available; the null return is then rejected by
            // validateConfiguration.
            if (clientResponse.getStatus() == 404) {
                return null;
            }
            // Any other status goes through validateResponse; any exception in this block,
            // including those, is rethrown as InvalidMessagingConfigurationException with the
            // original message text.
            JSONObject result = (JSONObject)(new JSONParser()).parse(validateResponse(clientResponse));
            return saveQueueInfo(result);
        } catch (Exception e) {
            if (smLogger.isDebugEnabled()) {
                smLogger.error("Exception occured while acessing EventQ permission queue info API", e);
            }
            throw new InvalidMessagingConfigurationException(e.getMessage());
        } finally {
            // The HTTP client is closed on every path, including the early null return.
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Expects {"queue_info":{"queue_server":...,"queue_username":...,"queue_password":...}}; only
     * the server URI is required here, and missing user name or password are caught later by
     * validateConfiguration.
     */
    private OrchestrateConfiguration saveQueueInfo(JSONObject jsonObj) {

        if (jsonObj != null) {
            JSONObject queueInfo = (JSONObject)jsonObj.get(QUEUE_INFO);
            if (queueInfo != null) {
                String username = (String)queueInfo.get("queue_username");
                String password = (String)queueInfo.get("queue_password");
                String serverUri = (String)queueInfo.get("queue_server");
                if (serverUri != null) {
                    // Stored before returning, so later sends can read the data instead of calling
                    // the API.
                    saveQueueConfigData(serverUri, username, password);
                    return new OrchestrateConfiguration(serverUri, username, password, QUEUE_NAME, null);
                }
            }
        }
        return null;
    }

    private NamedValues getQueueConfigData() {
        // The map and the stored data are keyed by whichever user is current in the authentication
        // service.
        UserKey userId = ServiceUtil.getAuthenticationService().getCurrentUserData().key();
        NamedValues namedValues = mQueueMap.get(userId);
        // On a cache miss the stored data is read; a lookup failure is logged and null is
        // returned, which makes the caller fall back to the API.
        if (namedValues == null) {
            try {
                namedValues = ServiceUtil.getIntegrationDataService().getData(getNamespaceKey(), userId);
                // putIfAbsent keeps the first value if two threads load the same user at once.
                mQueueMap.putIfAbsent(userId, namedValues);
            } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
                smLogger.warn("Error when accessing queue config data", e);
            }
        }
        return namedValues;
    }

    /**
     * Writes the values only when no queue_server item is stored yet for the current user;
     * existing stored data is left unchanged.
     */
    private void saveQueueConfigData(String queueServer, String queueUsername, String queuePassword) {
        try {
            try {
                // Used only as an existence probe: a NoSuchObjectException means nothing is
                // stored, and the new values are written.
                ServiceUtil.getIntegrationDataService().getData(getNamespaceKey(),
                        ServiceUtil.getAuthenticationService().getCurrentUserData().key(), "queue_server");
            } catch (NoSuchObjectException nsoe) {
                NamedValues namedValues = new NamedValues();
                namedValues.put("queue_server", queueServer);
                namedValues.put("queue_username", queueUsername);
                namedValues.put("queue_password", queuePassword);
                ServiceUtil.getIntegrationDataService().setData(getNamespaceKey(), ServiceUtil.getAuthenticationService().getCurrentUserData().key(), namedValues);
            }
        } catch (NoSuchObjectException | RBACPermissionDeniedException e) {
            // Failures while probing or writing are logged and not rethrown; the caller still
            // returns the configuration it built.
            smLogger.warn("Error when saving queue config data", e);
        }
    }

    /**
     * Resolved once; if the namespace is missing, the warning is logged, null is returned and the
     * lookup is tried again on the next call.
     */
    private synchronized IntegrationDataNamespaceKey getNamespaceKey() {
        if (smNamespaceKey == null) {
            try {
                smNamespaceKey = ServiceUtil.getIntegrationDataService().getNamespaceId("eventq_user_permission");
            } catch (NoSuchObjectException e) {
                smLogger.warn("eventq_user_permission namespace not found", e);
            }
        }
        return smNamespaceKey;
    }

    private String validateResponse(Response clientResponse) throws MessagingException {
        // The body is read before the status is checked, so every error message can include the
        // server's response text.
        String result = clientResponse.readEntity(String.class);
        switch (clientResponse.getStatus()) {
        // Only 200 and 201 count as success and return the body; every other status throws.
        case 200:
        case 201:
            return result;
        case 403:
            throw new InvalidMessagingConfigurationException("Request was valid, but the server is refusing to respond to it:" + result);
        case 422:
            throw new InvalidMessagingConfigurationException("Invalid input; Status:" + clientResponse.getStatus() + "; Response :" + result);
        case 500:
            throw new InvalidMessagingConfigurationException("Internal server error occured while accessing EventQ API:" + result);
        default:
            throw new InvalidMessagingConfigurationException("Error accessing EventQ API, Status Code:" + clientResponse.getStatus() + "; Response:" + result);
        }
    }

    private void validateConfiguration(OrchestrateConfiguration config) throws InvalidMessagingConfigurationException {
        // Rejects a null configuration, or one whose server URI, user name, password or queue name
        // is empty.
        if (config == null) {
            throw new InvalidMessagingConfigurationException("Message is not sent as EventQ Configuration is null");
        } else if (StringUtil.isEmpty(config.getServerUri()) || StringUtil.isEmpty(config.getUsername()) || StringUtil.isEmpty(config.getPassword())
                || StringUtil.isEmpty(config.getQueueName())) {
            throw new InvalidMessagingConfigurationException("Invalid EventQ Configuration : " + config);
        }
    }

    /* fail to send Eventq permission notification since Eventq integration not associated to the project */
    private static class EventqNotAssociatedException extends CouldNotSendMessageException {

        /**
         * Marks a project that has no link to the plug, so notifyAsynchronousEvent can log it at
         * debug level and skip the event.
         */
        public EventqNotAssociatedException(String message, Exception cause) {
            super(message, cause);
        }
    }
}
