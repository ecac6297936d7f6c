/*
 * Connects release-management applications and packages to an external orchestration service,
 * using HTTP calls and a message queue. The service's base URL comes from the pluggable component
 * named "EventQ". Each HTTP call builds its own JAX-RS client, sends an access token for the
 * current user in a session header, and closes the client afterwards. Creating an application
 * source first makes sure the package schema exists, then posts the source and returns its keys.
 * Locking a package reads the source's queue settings, validates them and sends a JSON message
 * shaped to that schema through a MessagingClient. Package and FRS file ids are never sent as
 * trusted sources or opaque ids.
 */
package com.galroto.ctf.releasemanagement.orchestrate;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.MessagingException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.OrchestrateException;
import com.galroto.ctf.common.server.application.domain.ApplicationComponentDO;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.orchestrate.InvalidMessagingConfigurationException;
import com.galroto.ctf.orchestrate.OrchestrateConfiguration;
import com.galroto.ctf.orchestrate.OrchestrateUtil;
import com.galroto.ctf.orchestrate.rabbitmq.OrchestrateRabbitMQClient;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.common.messaging.MessagingClient;
import com.galroto.ctf.server.application.jpa.JPAApplPackageComponent;
import com.galroto.ctf.server.application.jpa.JPAApplicationComponent;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.application.ApplPackageDO;
import com.jalvinex.sf.server.services.messaging.CouldNotSendMessageException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.PackageType;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.URISyntaxException;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.inject.Inject;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

public class RelMgmtOrchestrateHelper {

    /**
     * Turns a project id into its project path, whose tail becomes part of every source endpoint.
     */
    @Inject
    CoreService           coreService;

    @Inject
    Logger                logger;

    /**
     * Supplies the base URL of the orchestration service, looked up through the plug registered as
     * "EventQ".
     */
    @Inject
    PluggableService      pluggableService;

    /**
     * Used only to find the current user, whose name is passed when each access token is
     * requested.
     */
    @Inject
    AuthenticationService authenticationService;

    /**
     * Joined with the base URL and the path after "projects": a project path "projects.p1" gives
     * "<base>/api/stable/projects/p1/sources". The split pattern is a regex, so the dot after
     * "projects" matches any character.
     */
    private String         sourceEndPoint           = "/api/stable/projects/";

    /**
     * Schema lookups append the schema id and version to this path; schema creation posts to the
     * bare path.
     */
    private String         schemaEndPoint           = "/api/1/schemas/";

    private static final String SOURCES                  = "/sources";

    /**
     * Every REST call sends the current user's access token under this header name.
     */
    private static final String ORCHESTRATE_SESSION      = "X-Orchestrate-Session";

    private static final String MIME_TYPE                = "application/json";

    private static final String CONTENT_TYPE             = "Content-Type";

    /**
     * The same key names the association key in the source JSON that comes back and in the
     * envelope of outgoing package messages.
     */
    public static final String SOURCE_KEY             = "source_association_key";

    public static final String ORCH_ID                = "id";

    public static final String ORCH_SOURCE            = "source";

    /**
     * Every OrchestrateConfiguration built here uses this fixed queue name, whatever the source
     * reports.
     */
    public static final String QUEUE_NAME             = "orchestrate.custom";

    /**
     * This key and the next two are read from the fetched source JSON to build the queue
     * connection settings.
     */
    public static final String SERVER_URI             = "queue_server";

    public static final String SERVER_USERNAME        = "queue_username";

    public static final String SERVER_PASSWORD        = "queue_password";

    /**
     * The schema id and version are used to create the schema, to look it up and to stamp every
     * package message, so all three must stay in step. If they drift apart, the lookup misses and
     * the schema is created again.
     */
    public static final String PACKAGE_SCHEMA_ID      = "ctf-package";

    public static final Integer PACKAGE_SCHEMA_VERSION = 1;

    /**
     * Key of the schema's store id in the schema lookup response; the same key carries that id
     * into the source creation body.
     */
    public static final String CUSTOM_SCHEMA_STORE_ID = "custom_schema_store_id";

    public RelMgmtOrchestrateHelper() {
    }

    /**
     * Sends one package event for source sourceId in project projectId. Failures while resolving
     * the path or base URL, or while fetching or validating the queue settings, are logged and
     * wrapped in OrchestrateException, so a validation error reaches the caller wrapped as well.
     * Client construction errors come from getClient, and send failures are wrapped again.
     */
    public void notifyPackageLock(String sak, String sourceId, String projectId, ApplPackageDO packageDO,
            List<JPAApplicationComponent> appComponents, Map<String, String> attributeMap,
            UserSessionKey... sessionKey) throws InvalidMessagingConfigurationException, MessagingException,
            OrchestrateException {
        OrchestrateConfiguration config = null;
        String baseUrl = null;
        try {
            ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId), sessionKey);
            baseUrl = getBaseUrl(sessionKey);
            // A project path that does not contain "projects" followed by a character leaves no
            // second split element. The resulting ArrayIndexOutOfBoundsException is caught below
            // and wrapped.
            String endPoint = baseUrl + sourceEndPoint + projectPath.getPathString().split("projects.", 2)[1]
                    + SOURCES + "/" + sourceId;
            config = getOrchestrateConfiguration(sourceId, endPoint);
            validateConfiguration(config);
        } catch (Exception e) {
            logger.error("Error in orchestrate config lookup::" + e);
            throw new OrchestrateException(e);
        }
        // event_time is the moment of sending. createdDate and modifiedDate use the same timestamp
        // format, so consumers can compare them.
        String eventTime = OrchestrateUtil.getFormattedTimeStamp(new Date());
        JSONObject customData = new JSONObject();
        customData.put("schema_id", PACKAGE_SCHEMA_ID);
        customData.put("schema_version", PACKAGE_SCHEMA_VERSION);
        customData.put("event_time", eventTime);
        customData.put("remote_id", packageDO.getId().getGuid());
        // opaque_ids leaves out package and FRS file data, while the components list below carries
        // every package component.
        customData.put("opaque_ids", getOpaqueIds(packageDO.getApplPackageComponents()));
        customData.put("title", packageDO.getTitle());
        // Every required field of the package schema (schema_id, schema_version, event_time,
        // remote_id, title, applicationId, projectId, components) is filled in here. Adding a new
        // required field to createPackageSchema needs a matching put here.
        customData.put("applicationId", packageDO.getApplicationId());
        customData.put("environmentId", packageDO.getEnvironmentId());
        customData.put("releaseFolderId", packageDO.getReleaseFolderId());
        customData.put("description", packageDO.getDescription());
        customData.put("projectId", projectId);
        customData.put("path", packageDO.getPath().getPathString());
        customData.put("createdBy", packageDO.getCreatedBy());
        customData.put("updatedBy", packageDO.getLastModifiedBy());
        customData.put("createdDate", OrchestrateUtil.getFormattedTimeStamp(packageDO.getCreatedDate()));
        customData.put("modifiedDate", OrchestrateUtil.getFormattedTimeStamp(packageDO.getLastModifiedDate()));
        // The version is sent as a string, not as a number.
        customData.put("version", String.valueOf(packageDO.getVersion()));
        customData.put("attributes", convertAttributes(attributeMap));
        // Each package component must have its application component in appComponents; see
        // convertComponents.
        customData.put("components", convertComponents(packageDO.getApplPackageComponents(), appComponents));

        JSONObject data = new JSONObject();
        data.put("api_version", "1");
        // The envelope uses the association key the caller passed in, not the one read from the
        // fetched configuration. That fetched key is checked only by validateConfiguration.
        data.put(SOURCE_KEY, sak);
        data.put("custom_data", customData);
        // A new messaging client is built for each notification from the freshly fetched
        // configuration.
        MessagingClient<String> client = getClient(config);
        try {
            client.sendMessage(data.toJSONString());
        } catch (Exception e) {
            logger.error("Error in package activity message::" + e);
            throw new OrchestrateException(e);
        }

    }

    /**
     * Registers an application as a source and returns a two-element array: the source association
     * key first, the source id second. It returns null when a NoSuchObjectException occurs, for
     * example when the EventQ plug or the project cannot be found. Any other failure is logged and
     * rethrown.
     */
    public String[] createApplicationSourceAssociation(String projectId, String applicationName,
            List<ApplicationComponentDO> components, UserSessionKey... sessionKey) throws Exception {
        String[] orchKeys = new String[2];
        JSONObject source = new JSONObject();
        JSONObject inputData = new JSONObject();
        inputData.put("_type", "XDS");
        inputData.put("display_name", applicationName);
        // trusted_sources is added only when at least one source is left after filtering, so an
        // application with no components sends no such key.
        JSONArray trustedSources = getTrustedSources(components);
        if (trustedSources.size() > 0) {
            inputData.put("trusted_sources", trustedSources);
        }
        JSONObject response = null;
        Client client = null;
        String schemaId = null;
        try {
            String baseUrl = getBaseUrl(sessionKey);
            // The schema is looked up, created if missing, and looked up again. That second lookup
            // yields the store id that the source must reference.
            schemaId = getPackageSchema(baseUrl);
            if (schemaId == null) {
                createPackageSchema(baseUrl);
                schemaId = getPackageSchema(baseUrl);
            }
            // Reached when creation returned 200 but the second lookup still found nothing.
            if (schemaId == null) {
                throw new OrchestrateException("ctf-package XDS schema not found");
            }
            inputData.put(CUSTOM_SCHEMA_STORE_ID, schemaId);
            source.put(ORCH_SOURCE, inputData);
            ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId), sessionKey);
            // Posts to the sources collection itself, without a source id, because the service
            // assigns the id.
            String endPoint = baseUrl + sourceEndPoint + projectPath.getPathString().split("projects.", 2)[1] + SOURCES;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = client.target(endPoint).request();
            logger.debug("End point for orch source creation:" + endPoint);
            clientRequest.header(ORCHESTRATE_SESSION, getAccessToken());
            clientRequest.header(CONTENT_TYPE, MIME_TYPE);
            Response clientResponse = clientRequest.post(Entity.entity(source.toString(), MIME_TYPE));
            // Only 200 counts as success; any other status, 201 included, raises an error that
            // contains the response body and the status name.
            if (clientResponse.getStatus() != 200) {
                String result = clientResponse.readEntity(String.class);
                logger.error("Error while creating application source - " + result + ".ResponseCode:"
                        + clientResponse.getStatus());
                throw new OrchestrateException("Error while creating application source - " + result + ".ResponseCode:"
                        + Response.Status.fromStatusCode(clientResponse.getStatus()));
            }
            String result = clientResponse.readEntity(String.class);
            JSONParser parser = new JSONParser();
            response = (JSONObject) parser.parse(result);
            logger.debug("source association created for application " + applicationName + ": "
                    + response.toJSONString());
            // The response is expected to look like {"source": {"source_association_key": ...,
            // "id": ...}}. A missing "source" object raises NullPointerException, which the
            // generic catch logs and rethrows.
            String sourceKey = (String) ((JSONObject) response.get(ORCH_SOURCE)).get(SOURCE_KEY);
            String orchId = (String) ((JSONObject) response.get(ORCH_SOURCE)).get("id");
            orchKeys[0] = sourceKey;
            orchKeys[1] = orchId;

        } catch (NoSuchObjectException e) {
            logger.error("No object found", e);
            return null;
        } catch (Exception e) {
            logger.error("Exception Occured while acessing Orchestrate API ,", e);
            throw e;
        } finally {
            // The client is closed on every path, including the null return for
            // NoSuchObjectException.
            if (client != null) {
                client.close();
            }
        }
        return orchKeys;

    }

    /**
     * Replaces the trusted sources of an existing source with a PUT that carries only
     * trusted_sources. If no trusted source is left after filtering, no request is made at all. A
     * NoSuchObjectException is only logged, so the method then returns normally.
     */
    public void updatedApplicationSourceAssociation(String projectId, String sourceId,
            List<JPAApplicationComponent> components, UserSessionKey... sessionKey) throws Exception {
        JSONObject inputData = new JSONObject();
        // Sources are collected through a HashSet, so duplicates are removed and the order sent is
        // unspecified.
        JSONArray trustedSources = getTrustedSourcesFromComponent(components);
        if (trustedSources.size() > 0) {
            inputData.put("trusted_sources", trustedSources);
            JSONObject response = null;
            Client client = null;
            try {
                ProjectPath projectPath = coreService.getProjectPath(new ProjectKey(projectId), sessionKey);
                String baseUrl = getBaseUrl(sessionKey);
                String endPoint = baseUrl + sourceEndPoint + projectPath.getPathString().split("projects.", 2)[1]
                        + SOURCES + "/" + sourceId;
                client = ClientBuilder.newClient();
                Invocation.Builder clientRequest = client.target(endPoint).request();
                logger.debug("End point for orch source creation:" + endPoint);
                clientRequest.header(ORCHESTRATE_SESSION, getAccessToken());
                clientRequest.header(CONTENT_TYPE, MIME_TYPE);
                // Only 200 is accepted; any other status is thrown as an OrchestrateException,
                // which is logged and rethrown by the catch below.
                Response clientResponse = clientRequest.put(Entity.entity(inputData.toString(), MIME_TYPE));
                if (clientResponse.getStatus() != 200) {
                    String result = clientResponse.readEntity(String.class);
                    logger.error("Unable to updated trusted sources" + result + ".Response Code:"
                            + clientResponse.getStatus());
                    throw new OrchestrateException("Unable to updated trusted sources" + result + ".Response Code:"
                            + clientResponse.getStatus());
                }
            } catch (NoSuchObjectException e) {
                logger.error("No object found", e);

            } catch (Exception e) {
                logger.error("Exception Occured while acessing Orchestrate API ,", e);
                throw e;
            } finally {
                if (client != null) {
                    client.close();
                }
            }

        }

    }

    /**
     * Fetches one source and builds queue settings from its server URI, username, password and
     * association key. The HTTP status is not checked. A body that is not a JSON object fails the
     * cast, and a missing "source" object raises NullPointerException. Missing fields come through
     * as null, which validateConfiguration then rejects.
     */
    private OrchestrateConfiguration getOrchestrateConfiguration(String sourceId, String endPoint) throws Exception {
        Client client = null;
        JSONObject response = null;
        OrchestrateConfiguration config = null;
        try {
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = client.target(endPoint).request();
            logger.debug("End point for orch source find:" + endPoint);
            clientRequest.header(ORCHESTRATE_SESSION, getAccessToken());
            clientRequest.header(CONTENT_TYPE, MIME_TYPE);
            Response clientResponse = clientRequest.get();
            String result = clientResponse.readEntity(String.class);
            JSONParser parser = new JSONParser();
            response = (JSONObject) parser.parse(result);
            // the source details carry the queue password, so they are not logged
            logger.debug("source details fetched for " + sourceId);
            JSONObject source = (JSONObject) response.get(ORCH_SOURCE);
            config = new OrchestrateConfiguration((String) source.get(SERVER_URI),
                    (String) source.get(SERVER_USERNAME), (String) source.get(SERVER_PASSWORD), QUEUE_NAME,
                    (String) source.get(SOURCE_KEY));
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return config;
    }

    /**
     * function to get base URL for plugged in orchestrate service
     */
    private String getBaseUrl(UserSessionKey... sessionKey) throws NoSuchObjectException {
        String baseUrl = null;
        try {
            // The plug is looked up by the fixed name "EventQ". A lookup failure is logged and
            // rethrown, and each caller decides whether to wrap it, return null or ignore it.
            String plugId = pluggableService.getPlugIdByPlugName("EventQ", sessionKey);
            PluggableComponentKey compkey = new PluggableComponentKey(plugId);
            baseUrl = pluggableService.getPluggableAppData(compkey, sessionKey).getBaseurl();
        } catch (NoSuchObjectException e) {
            logger.error("Unable to get orchestrate base url", e);
            throw e;
        }
        return baseUrl;
    }

    /**
     * Rejects a null configuration and any configuration whose URI, username, password, queue name
     * or association key is empty. Nothing is sent unless all five are present.
     */
    private void validateConfiguration(OrchestrateConfiguration config) throws InvalidMessagingConfigurationException {
        if (config == null) {
            throw new InvalidMessagingConfigurationException("Message is not sent as Orchestrate Configuration is null");
        }
        if (StringUtil.isEmpty(config.getServerUri()) || StringUtil.isEmpty(config.getUsername())
                || StringUtil.isEmpty(config.getPassword()) || StringUtil.isEmpty(config.getQueueName())
                || StringUtil.isEmpty(config.getAssociationKey())) {
            throw new InvalidMessagingConfigurationException("Invalid Orchestrate Configuration : " + config);
        }
    }

    @SuppressWarnings("unchecked")
    private MessagingClient<String> getClient(OrchestrateConfiguration configuration) throws MessagingException {
        MessagingClient<String> client = null;
        try {
            // SSL setup and URI errors from the client constructor are logged and turned into
            // CouldNotSendMessageException.
            client = new OrchestrateRabbitMQClient(configuration);
        } catch (NoSuchAlgorithmException | KeyManagementException | URISyntaxException e) {
            logger.error("Orchestrate notification failed : " + e.getMessage(), e);
            throw new CouldNotSendMessageException("Unable to get client connection.", e);
        }
        return client;
    }

    /**
     * Looks up the id of the package custom schema; null if it is not found.
     */
    private String getPackageSchema(String baseUrl) throws Exception {
        Client client = null;
        JSONObject response = null;
        String schemaId = null;
        try {
            // With the constants this gives "<base>/api/1/schemas/ctf-package/1".
            String endPoint = baseUrl + schemaEndPoint + PACKAGE_SCHEMA_ID + "/" + PACKAGE_SCHEMA_VERSION;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = client.target(endPoint).request();
            logger.debug("End point for orch schema find:" + endPoint);
            clientRequest.header(ORCHESTRATE_SESSION, getAccessToken());
            clientRequest.header(CONTENT_TYPE, MIME_TYPE);
            Response clientResponse = clientRequest.get();
            // Any status other than 200 leaves schemaId null, which makes the caller create the
            // schema. A 200 body must be a JSON array whose first element holds the store id; an
            // empty array throws IndexOutOfBoundsException.
            if (clientResponse.getStatus() == 200) {
                String result = clientResponse.readEntity(String.class);
                JSONParser parser = new JSONParser();
                response = (JSONObject) ((JSONArray) parser.parse(result)).get(0);
                schemaId = (String) response.get(CUSTOM_SCHEMA_STORE_ID);
            }
        } finally {
            if (client != null) {
                client.close();
            }
        }
        return schemaId;
    }

    @SuppressWarnings("unchecked")
    private void createPackageSchema(String baseUrl) throws Exception {
        String[] fields = new String[] { "schema_id", "schema_version", "event_time", "opaque_ids", "remote_id",
                "associated_remote_id", "title", "applicationId", "environmentId", "releaseFolderId", "description",
                "status", "projectId", "path", "createdBy", "updatedBy", "createdDate", "modifiedDate", "version",
                "attributes", "components" };
        String[] required = new String[] { "schema_id", "schema_version", "event_time", "remote_id", "title",
                "applicationId", "projectId", "components" };
        String[] important = new String[] { "components" };
        String eventTime = OrchestrateUtil.getFormattedTimeStamp(new Date());
        JSONObject customSchema = new JSONObject();
        JSONObject data = new JSONObject();
        customSchema.put("name", "Package Schema");
        customSchema.put("schema_id", PACKAGE_SCHEMA_ID);
        customSchema.put("schema_version", PACKAGE_SCHEMA_VERSION);
        customSchema.put("event_time", eventTime);
        customSchema.put("fields", getJSONArray(fields));
        customSchema.put("required", getJSONArray(required));
        customSchema.put("important", getJSONArray(important));
        data.put("api_version", "1");
        data.put("custom_schema", customSchema);
        Client client = null;
        try {
            String endPoint = baseUrl + schemaEndPoint;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = client.target(endPoint).request();
            logger.debug("End point for orch schema create:" + endPoint);
            clientRequest.header(ORCHESTRATE_SESSION, getAccessToken());
            clientRequest.header(CONTENT_TYPE, MIME_TYPE);
            Response clientResponse = clientRequest.post(Entity.entity(data.toString(), MIME_TYPE));
            String result = clientResponse.readEntity(String.class);
            logger.debug("schema create result::" + result);
            // The response body is logged before the status check, so the error text appears in
            // the log even when creation fails. The generic Exception thrown here is caught just
            // below, logged again and rethrown.
            if (clientResponse.getStatus() != 200) {
                throw new Exception("Error creating package XDS schema");
            }
        } catch (Exception e) {
            logger.error("Error in package schema creation::" + e);
            throw e;
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * A null or empty input gives an empty JSON array; otherwise the strings keep their order.
     */
    private JSONArray getJSONArray(String[] input) {
        JSONArray jsonArray = new JSONArray();
        if (input != null && input.length > 0) {
            for (String entry : input) {
                jsonArray.add(entry);
            }
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private JSONArray convertAttributes(Map<String, String> attributeMap) {
        JSONArray jsonArray = new JSONArray();
        for (String attrName : attributeMap.keySet()) {
            JSONObject object = new JSONObject();
            object.put("attributeKey", attrName);
            object.put("attributeValue", attributeMap.get(attrName));
            jsonArray.add(object);
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private JSONArray convertComponents(List<JPAApplPackageComponent> components,
            List<JPAApplicationComponent> appComponents) {
        JSONArray jsonArray = new JSONArray();
        if (components != null && components.size() > 0) {
            for (JPAApplPackageComponent component : components) {
                JSONObject object = new JSONObject();
                // The application component is matched by id. With no match, get(0) throws
                // IndexOutOfBoundsException; with several matches, the first one is used. A null
                // appComponents list raises NullPointerException.
                JPAApplicationComponent appComponent = appComponents.stream()
                        .filter(a -> a.getId().equals(component.getApplCompId())).collect(Collectors.toList()).get(0);
                object.put("componentName", appComponent.getComponentName());
                // These key names go into the message exactly as written, so consumers must read
                // them under the same spellings.
                object.put("comoponentSource", appComponent.getComponentSource());
                object.put("componentData", component.getApplPackageData());
                jsonArray.add(object);
            }
        }
        return jsonArray;
    }

    /**
     * Returns the package data of each non-FRS component in list order, duplicates included; a
     * null or empty list gives an empty array.
     */
    public JSONArray getOpaqueIds(List<JPAApplPackageComponent> components) {
        JSONArray jsonArray = new JSONArray();
        if (components != null && components.size() > 0) {
            for (JPAApplPackageComponent component : components) {
                if (isFRSPackageComponent(component.getApplPackageData())) {
                    continue;
                }
                jsonArray.add(component.getApplPackageData());
            }
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private JSONArray getTrustedSources(List<ApplicationComponentDO> components) {
        JSONArray jsonArray = new JSONArray();
        if (components != null && components.size() > 0) {
            for (ApplicationComponentDO component : components) {
                if (isFRSPackageComponent(component.getSource())) {
                    continue;
                }
                jsonArray.add(component.getSource());
            }
        }
        return jsonArray;
    }

    @SuppressWarnings("unchecked")
    private JSONArray getTrustedSourcesFromComponent(List<JPAApplicationComponent> components) {
        JSONArray jsonArray = new JSONArray();
        Set<String> sources = new HashSet<String>();
        if (components != null) {
            for (JPAApplicationComponent component : components) {
                sources.add(component.getComponentSource());
            }
        }
        for (String source : sources) {
            if (isFRSPackageComponent(source)) {
                continue;
            }
            jsonArray.add(source);
        }
        return jsonArray;
    }

    /**
     * Matches the package or FRS file prefix anywhere in the id, not only at its start: if the
     * prefix is "X", both "X12" and "abX12" count. A null id gives false, so it is kept by the
     * callers.
     */
    private boolean isFRSPackageComponent(String componentId) {
        boolean isFrsComponent = false;
        if ((componentId != null)
                && ((componentId.indexOf(PackageType.getType().getPrefix()) != -1) || (componentId
                        .indexOf(FrsFileType.getType().getPrefix()) != -1))) {
            isFrsComponent = true;
        }

        return isFrsComponent;
    }

    /**
     * A new token is requested for every call, for the current user's name with the JSESSION
     * authentication method. The token comes from the service returned by ServiceUtil, not from
     * the injected authenticationService.
     */
    private String getAccessToken() {
        return ServiceUtil.getAuthenticationService().getAccessToken(getCurrentUsername(),
                Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()), null);
    }

    private String getCurrentUsername() {
        // A current user must exist; a null user here causes NullPointerException.
        UserDO user = authenticationService.getCurrentUser();
        return user.getUsername();
    }

}
