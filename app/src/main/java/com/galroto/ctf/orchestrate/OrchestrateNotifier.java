/*
 * Publishes tracker data as JSON messages to a queue, registering the tracker as a remote source
 * the first time it is needed. sendMessage resolves a configuration from two stored values: a
 * source association key kept per tracker and queue credentials kept per current user. Both are
 * read from the integration data service and then cached in concurrent maps. When no key exists
 * yet, the tracker's source is fetched or created over HTTP at the integration's base URL, and the
 * returned key and credentials are persisted and cached. Messaging clients are cached per
 * configuration, so later sends reuse the stored client.
 */
package com.galroto.ctf.orchestrate;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.orchestrate.rabbitmq.OrchestrateRabbitMQClient;
import com.galroto.ctf.saturn.common.messaging.MessagingClient;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.types.IntegrationDataNamespaceKey;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import javax.ws.rs.client.Client;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class OrchestrateNotifier {
    private static Logger smLogger = Logger.getLogger(OrchestrateNotifier.class);
    /**
     * Built eagerly at class load; the private constructor makes getInstance the only way to reach
     * it, so every caller shares these caches.
     */
    private static final OrchestrateNotifier smInstance = new OrchestrateNotifier();
    /**
     * Keyed by configuration, so OrchestrateConfiguration's equals and hashCode decide when two
     * sends share one client.
     */
    private ConcurrentHashMap<OrchestrateConfiguration, MessagingClient<String>> clientMap =
            new ConcurrentHashMap<OrchestrateConfiguration, MessagingClient<String>>();
    /**
     * Holds a single entry under the fixed name "orchestrate_work_item", the namespace used for
     * every integration data read and write below.
     */
    private ConcurrentHashMap<String, IntegrationDataNamespaceKey> mNamespaceKey
    = new ConcurrentHashMap<String, IntegrationDataNamespaceKey>();
    /**
     * Maps tracker id to source association key. Entries are only added here, never removed, so a
     * cached key stays for the life of the process.
     */
    private ConcurrentHashMap<String, String> mSakMap = new ConcurrentHashMap<String, String>();
    /**
     * Queue settings (server, username, password) per user, filled from integration data on the
     * first lookup for that user.
     */
    private ConcurrentHashMap<UserKey, NamedValues> mQueueMap = new ConcurrentHashMap<UserKey, NamedValues>();
    /**
     * Caches the integration's base URL under its plug name so the pluggable service is asked once
     * per process.
     */
    private ConcurrentHashMap<String, String> mBaseUrlMap = new ConcurrentHashMap<String,String>();
    private static boolean smIgnoreSSLValidation = false;

    static {
        // Read once at class load; only the value "false", in any case, sets the flag, and a
        // missing or other value leaves it false.
        final String validateCerts = SfGlobalOptionsManager.getOptions().getOption("sfmain.ssl.validate_certs");
        if ("false".equalsIgnoreCase(validateCerts)) {
            smIgnoreSSLValidation = true;
        }
    }
    /**
     * Every configuration built here uses this one queue name; configurations differ only by
     * server, credentials and association key.
     */
    private static final String QUEUE_NAME = "orchestrate.work_items";

    /**
     * Field of an existing tracker source holding its id; a newly created source carries its id
     * under "id" instead (see saveSource).
     */
    private static final String WORK_ITEM_SOURCE_ID = "work_item_source_id";

    private OrchestrateNotifier() {
    }

    public static OrchestrateNotifier getInstance() {
        return smInstance;
    }

    /**
     * Resolves or creates the configuration first, so this can raise before anything is sent. For
     * data key "work_item" the body is
     * {"api_version":"1","source_association_key":K,"work_item":data}.
     */
    public void sendMessage(OrchestrateSource source, Message message) throws MessagingException {
        OrchestrateConfiguration configuration = getOrchestrateConfiguration(message.getProjectId(), message.getTrackerId(), message.getDataKey(), message.getSessionKey());
        MessagingClient<String> client = getClient(configuration);
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("api_version", "1");
        jsonObject.put("source_association_key", configuration.getAssociationKey());
        jsonObject.put(message.getDataKey(), message.getData());
        client.sendMessage(jsonObject.toJSONString()); 
    }

    /**
     * The lookup and creation are not locked. If two threads miss at once, each builds a client,
     * putIfAbsent keeps the first one stored, and later calls get that stored client.
     */
    private MessagingClient<String> getClient(OrchestrateConfiguration configuration)
    throws MessagingException {

        MessagingClient<String> client = clientMap.get(configuration);
        if (client == null) {
            try {
                // Each of the three construction failures is logged and rethrown as
                // CouldNotSendMessageException with the same text.
                client = new OrchestrateRabbitMQClient(configuration);
            } catch (NoSuchAlgorithmException e) {
                smLogger.error("Orchestrate notification failed : " + e.getMessage(), e);
                throw new CouldNotSendMessageException("Unable to get client connection.", e);
            } catch (KeyManagementException e) {
                smLogger.error("Orchestrate notification failed : " + e.getMessage(), e);
                throw new CouldNotSendMessageException("Unable to get client connection.", e);
            } catch (URISyntaxException e) {
                smLogger.error("Orchestrate notification failed : " + e.getMessage(), e);
                throw new CouldNotSendMessageException("Unable to get client connection.", e);
            }
            clientMap.putIfAbsent(configuration, client);
        }
        return client;
    }

    /**
     * Fast path without a lock: a known key plus the current user's queue data gives the
     * configuration directly. Otherwise it locks and checks again, creating the source only if no
     * key exists. If a key exists but queue data is null on both tries, configuration stays null
     * and validateConfiguration raises.
     */
    private OrchestrateConfiguration getOrchestrateConfiguration(String projectId,
            String trackerId, String dataKey, String sessionKey) throws MessagingException {

        OrchestrateConfiguration configuration = null;
        String sak = getSak(trackerId);

        if (sak != null) {
            NamedValues data = getQueueConfigData();
            if (data != null) {
                configuration = new OrchestrateConfiguration(data.get("queue_server"),
                        data.get("queue_username"), data.get("queue_password"),
                        QUEUE_NAME,
                        sak);
            }
        }
        if (configuration == null) {
            // Interning makes equal tracker id strings share one monitor, so creation for one
            // tracker runs one thread at a time while other trackers proceed; trackerId must be
            // non-null.
            synchronized (trackerId.intern()) {
                // Re-read under the lock because another thread may have saved a key while this
                // one waited.
                sak = getSak(trackerId);
                if (sak == null) {
                    configuration = createSource(projectId, trackerId, dataKey, sessionKey);
                } else {
                    NamedValues data = getQueueConfigData();
                    if (data != null) {
                        configuration = new OrchestrateConfiguration(data.get("queue_server"),
                                data.get("queue_username"), data.get("queue_password"),
                                QUEUE_NAME,
                                sak);
                    }
                }
            }
        }
        // Rejects a null configuration or one with any empty field, so callers never get a partial
        // configuration.
        this.validateConfiguration(configuration);
        return configuration;
    }

    /**
     * A GET on the tracker endpoint finds an existing source; a 404 from it yields null, and a
     * POST to the sources endpoint then creates one. The new source's data sits under "source" in
     * the reply.
     */
    private OrchestrateConfiguration createSource(String projectId, String trackerId, String dataKey, String sessionKey) throws MessagingException{
        final String projectName = getProjectName(projectId);
        JSONObject result = getTrackerSource(projectName, trackerId, sessionKey);
        OrchestrateConfiguration configuration;
        if (result != null){
            configuration = saveSource(trackerId, result, false);
        } else{
            final String displayName = getTrackerName(trackerId);
            result = getNewTrackerSource(projectName, displayName, sessionKey);
            configuration = saveSource(trackerId, (JSONObject)result.get("source"), true);
            // Only a newly created source sends tracker state. That nested sendMessage re-enters
            // this class on the same thread; Java monitors are reentrant, so the lock on the
            // tracker id does not block it, and once saveSak has cached the key the nested call
            // finds it.
            if ("work_item".equals(dataKey) && configuration != null) {
                sendTrackerStateMessage(projectId, trackerId, sessionKey);
            }
        }
        return configuration;
    }

    /**
     * The trackers endpoint carries the tracker id, while the sources endpoint (below) does not.
     */
    private String getTrackersEndPoint(String projectName, String trackerId) throws MessagingException {
        return getEndPoint(projectName, trackerId, true);

    }

    private String getSourcesEndPoint(String projectName) throws MessagingException {
        return getEndPoint(projectName, null, false);
    }

    /**
     * The URL path uses the project's name, not its id; an unknown project becomes
     * CouldNotSendMessageException.
     */
    private String getProjectName(String projectId) throws MessagingException {
        //get the project path
        try {
            return ServiceUtil.getCoreService().getProjectPath(new ProjectKey(projectId), new UserSessionKey[0]).getProjectName();
        } catch (NoSuchObjectException e) {
            throw new CouldNotSendMessageException("Project does not exist: " + projectId, e);
        }
    }

    /**
     * The tracker's title becomes the display name of a newly created source.
     */
    private String getTrackerName(String trackerId) throws MessagingException{
        try {
            return ServiceUtil.getCoreService().getTitleFromId(trackerId,new UserSessionKey[0]);
        } catch (NoSuchObjectException e) {
            throw new CouldNotSendMessageException("Tracker does not exist: " + trackerId, e);
        }
    }

    /**
     * With base URL B, project p and tracker t this gives B/api/stable/projects/p/trackers/t, or
     * B/api/stable/projects/p/sources when trackersEndPoint is false.
     */
    private String getEndPoint(String projectName, String trackerId, boolean trackersEndPoint) throws MessagingException {
        String endPoint;
        if (trackersEndPoint) {
            endPoint =  getBaseUrl() + "/api/stable/projects/" + projectName + "/trackers/" + trackerId;
        } else {
            endPoint =  getBaseUrl() + "/api/stable/projects/" + projectName + "/sources";
        }
        return endPoint;
    }

    /**
     * The URL is cached only after a successful lookup, so a missing plug is retried on each call
     * and raised each time.
     */
    private String getBaseUrl() throws MessagingException {
        String baseUrl = mBaseUrlMap.get("EventQ");
        if (baseUrl == null){
            try {
                baseUrl = ServiceUtil.getPluggableService().getBaseUrlByPlugName("EventQ", new UserSessionKey[0]);
                mBaseUrlMap.putIfAbsent("EventQ", baseUrl);
            } catch (NoSuchObjectException e) {
                throw new CouldNotSendMessageException("Orchestrate integration is not found", e);
            }
        }
        return baseUrl;
    }

    /**
     * Returns null only on 404, meaning the tracker has no source yet. Every other status goes
     * through validateResponse. Any exception, including its own and parse errors, is logged and
     * rethrown as InvalidMessagingConfigurationException carrying just the message. The client is
     * closed in finally on every path.
     */
    private JSONObject getTrackerSource(String projectName, String trackerId, String sessionKey) throws MessagingException{
        Client client = null;
        try{
            final String endPoint = getTrackersEndPoint(projectName, trackerId);
            client = IgnoreSSLValidationHttpClientExecutor.newClient(smIgnoreSSLValidation);
            final Invocation.Builder clientRequest = client.target(endPoint).request();
            // The caller's session key authorizes the request to the remote API.
            clientRequest.header("X-Orchestrate-Session", sessionKey);
            clientRequest.header("Content-Type", "application/json");
            final Response clientResponse = clientRequest.get();
            if (clientResponse.getStatus() == 404){
                return null;
            }
            else {
                return (JSONObject)new JSONParser().parse(validateResponse(endPoint,clientResponse));
            }
        } catch(Exception e){
            smLogger.error("Exception Occured while acessing Orchestrate tracker API", e);
            throw new InvalidMessagingConfigurationException(e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * Unlike the GET, a 404 here is not special and fails through validateResponse like any other
     * non-2xx status.
     */
    private JSONObject getNewTrackerSource(String projectName, String trackerName, String sessionKey) throws MessagingException{
        Client client = null;
        try{
            final String endPoint = getSourcesEndPoint(projectName);
            client = IgnoreSSLValidationHttpClientExecutor.newClient(smIgnoreSSLValidation);
            final Invocation.Builder clientRequest = client.target(endPoint).request();
            clientRequest.header("X-Orchestrate-Session", sessionKey);
            clientRequest.header("Content-Type", "application/json");
            final Response clientResponse = clientRequest.post(Entity.entity(getInputDataForSource(trackerName), "application/json"));
            return (JSONObject)new JSONParser().parse(validateResponse(endPoint,clientResponse));
        } catch(Exception e){
            smLogger.error("Exception Occured while acessing Orchestrate source API", e);
            throw new InvalidMessagingConfigurationException(e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * For title "Bugs" the body is
     * {"source":{"_type":"WorkItem","display_name":"Bugs","active":"true"}}, with active sent as a
     * string.
     */
    private String getInputDataForSource(String displayName){
        final JSONObject inputData = new JSONObject();
        inputData.put("_type", "WorkItem");
        inputData.put("display_name", displayName);
        inputData.put("active", "true");

        final JSONObject source = new JSONObject();
        source.put("source", inputData);
        return source.toString();

    }
    /**
     * Persists and caches nothing unless the reply has an association key. Without one it returns
     * null, which later makes validateConfiguration raise.
     */
    private OrchestrateConfiguration saveSource(String trackerId, JSONObject jsonObj, boolean isNew){
        OrchestrateConfiguration orchestrateConfig = null;
        if (jsonObj != null){
            final String username = (String) jsonObj.get("queue_username");
            final String password = (String) jsonObj.get("queue_password");
            final String serverUri = (String) jsonObj.get("queue_server");
            final String sak = (String) jsonObj.get("source_association_key");
            if (sak != null){
                // isNew picks the id field: "id" on a POST reply, work_item_source_id on a tracker
                // GET reply.
                saveSak(trackerId, sak, isNew? (String) jsonObj.get("id"):(String) jsonObj.get(WORK_ITEM_SOURCE_ID));
                saveQueueConfigData(serverUri, username, password);
                orchestrateConfig = new OrchestrateConfiguration(serverUri, username, password,QUEUE_NAME,sak);
            }
        }
        return orchestrateConfig;
    }

    /**
     * A missing namespace is only logged and null is returned. Nothing is cached then, so the next
     * call asks the service again.
     */
    private IntegrationDataNamespaceKey getNamespaceKey() {
        IntegrationDataNamespaceKey key =
                mNamespaceKey.get("orchestrate_work_item");

        if (key == null) {
            try {
                key =
                        ServiceUtil.getIntegrationDataService().getNamespaceId("orchestrate_work_item", new UserSessionKey[0]);
                mNamespaceKey.putIfAbsent("orchestrate_work_item", key);
            } catch (NoSuchObjectException e) {
                smLogger.warn("orchestrate_work_item namespace not found", e);
            }
        }
        return key;
    }

    /**
     * A missing key is not cached, so the service is queried on every call until one is saved.
     * Lookup failures are logged and yield null, which sends the caller down the creation path.
     */
    private String getSak(String trackerId) {
        String sak = mSakMap.get(trackerId);
        if (sak == null){
            try {
                final NamedValues namedValues = ServiceUtil.getIntegrationDataService().getData(getNamespaceKey(), new TrackerKey(trackerId), new UserSessionKey[0]);
                sak = namedValues.get("source_association_key");
                if (sak != null) {
                    mSakMap.putIfAbsent(trackerId, sak);
                }
            } catch (NoSuchObjectException e) {
                smLogger.warn("Error when accessing source association key", e);
            } catch (RBACPermissionDeniedException e) {
                smLogger.warn("Error when accessing source association key", e);
            }
        }
        return sak;
    }

    /**
     * Keyed by the user of the current session, not by tracker, so trackers share one set of queue
     * settings per user. Failures are logged and yield null.
     */
    private NamedValues getQueueConfigData() {
        final UserKey userId = ServiceUtil.getAuthenticationService().getCurrentUserData(new UserSessionKey[0]).key();
        NamedValues namedValues = mQueueMap.get(userId);
        if (namedValues == null){
            try {
                namedValues = ServiceUtil.getIntegrationDataService().getData(getNamespaceKey(), userId, new UserSessionKey[0]);
                mQueueMap.putIfAbsent(userId, namedValues);
            } catch (NoSuchObjectException e) {
                smLogger.warn("Error when accessing queue config data", e);
            } catch (RBACPermissionDeniedException e) {
                smLogger.warn("Error when accessing queue config data", e);
            }
        }
        return namedValues;
    }

    /**
     * The cache is updated only after setData succeeds. A failed save is just logged, so the
     * source stays uncached and the next send looks it up again.
     */
    private void saveSak(String trackerId, String sak, String sourceId) {
        try {
            final NamedValues namedValues =  new NamedValues();
            namedValues.put("source_association_key", sak);
            namedValues.put("id", sourceId);
            ServiceUtil.getIntegrationDataService().setData(getNamespaceKey(), new TrackerKey(trackerId), namedValues, new UserSessionKey[0]);
            mSakMap.putIfAbsent(trackerId, sak);
        } catch (NoSuchObjectException e) {
            smLogger.warn("Error when saving source association key", e);
        } catch (RBACPermissionDeniedException e) {
            smLogger.warn("Error when saving source association key", e);
        }
    }

    /**
     * Writes only when reading the current user's "queue_server" raises NoSuchObjectException.
     * Settings already stored are left unchanged, so credentials from a source reply do not
     * overwrite them.
     */
    private void saveQueueConfigData(String queueServer, String queueUsername, String queuePassword) {
        try {
            try{
                ServiceUtil.getIntegrationDataService().getData(getNamespaceKey(), ServiceUtil.getAuthenticationService().getCurrentUserData(new UserSessionKey[0]).key(), "queue_server", new UserSessionKey[0]);
            } catch (NoSuchObjectException nsoe){
                final NamedValues namedValues = new NamedValues();
                namedValues.put("queue_server", queueServer);
                namedValues.put("queue_username", queueUsername);
                namedValues.put("queue_password", queuePassword);
                // A NoSuchObjectException or permission error from this write is caught by the
                // outer handlers and only logged.
                ServiceUtil.getIntegrationDataService().setData(getNamespaceKey(),
                        ServiceUtil.getAuthenticationService().getCurrentUserData(new UserSessionKey[0]).key(),
                        namedValues, new UserSessionKey[0]);
                return;
            }
        } catch (NoSuchObjectException e) {
            smLogger.warn("Error when saving queue config data", e);
        } catch (RBACPermissionDeniedException e) {
            smLogger.warn("Error when saving queue config data", e);
        }
    }

    /**
     * Every failure is logged and swallowed, so a failed state message does not fail the source
     * creation that triggered it. It is sent under data key "workitem_settings" with the current
     * time as event_time.
     */
    private void sendTrackerStateMessage(String projectId, String trackerId, String sessionKey){
        try{
            final JSONObject jsonObject = OrchestrateUtils.getTrackerStateMessage(trackerId);
            jsonObject.put("event_time", OrchestrateUtil.getFormattedTimeStamp(new Date()));
            sendMessage(OrchestrateSource.TRACKER, new Message("workitem_settings",jsonObject, projectId, trackerId, sessionKey));
        } catch (NoSuchObjectException e) {
            smLogger.warn("Unable to send the tracker-state message for "+trackerId, e);
        } catch (RBACPermissionDeniedException e) {
            smLogger.warn("Unable to send the tracker-state message for "+trackerId, e);
        } catch (MessagingException e) {
            smLogger.warn("Unable to send the tracker-state message for "+trackerId, e);
        }

    }
    /**
     * The body is read before the status check, so each error message includes what the server
     * returned. Only 200 and 201 succeed; 403, 422 and 500 get their own texts, and any other
     * status gets a generic one with its code.
     */
    private String validateResponse(String endPoint, Response clientResponse) throws MessagingException{
        final String result = clientResponse.readEntity(String.class);
        switch (clientResponse.getStatus()){
        case 200:
        case 201:
            return result;
        case 403:
            throw new InvalidMessagingConfigurationException("Request was valid, but the server is refusing to respond to it:" + result);
        case 422:
            throw new InvalidMessagingConfigurationException("Invalid input; Status:" + clientResponse.getStatus() + "; Response :"+ result);
        case 500:
            throw new InvalidMessagingConfigurationException("Internal server error occured while accessing orchestrate API:" + result);
        default:
            throw new InvalidMessagingConfigurationException("Error accessing Orc API, Status Code:" + clientResponse.getStatus() + "; Response:"+ result);
        }
    }

    private void validateConfiguration(OrchestrateConfiguration config) throws InvalidMessagingConfigurationException {
        if (config == null){
            throw new InvalidMessagingConfigurationException("Message is not sent as Orchestrate Configuration is null");
        }
        if (StringUtil.isEmpty(config.getServerUri()) || StringUtil.isEmpty(config.getUsername()) ||
                StringUtil.isEmpty(config.getPassword()) || StringUtil.isEmpty(config.getQueueName()) ||
                StringUtil.isEmpty(config.getAssociationKey())){
            throw new InvalidMessagingConfigurationException("Invalid Orchestrate Configuration : " + config);
        }
    }
}
