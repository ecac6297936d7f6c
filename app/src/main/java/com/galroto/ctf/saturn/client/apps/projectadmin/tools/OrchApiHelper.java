/*
 * Sends JSON requests to the Orchestrate REST service for the current user and turns the replies
 * into parsed JSON or exceptions. Each of get, post and put first resolves the base URL through
 * setBaseUrl, which caches it per plug id in a map shared by all instances. It then builds a new
 * JAX-RS client with session and content-type headers, sends the call and checks the reply in
 * validateResponse. If the EventQ plugin cannot be found, get and post return null and put returns
 * quietly; the client is closed in a finally block once created.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.main.SoapVersion;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.customization.tools.ApiTool;
import com.jalvinex.sf.server.types.PluggableComponentKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.client.Client;
import javax.ws.rs.client.ClientBuilder;
import javax.ws.rs.client.Entity;
import javax.ws.rs.client.Invocation;
import javax.ws.rs.core.Response;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;

@Dependent
public class OrchApiHelper {

    @Inject
    private PluggableService pluggableService;
    @Inject
    private Logger logger;

    private static final String ORCHESTRATE_SESSION = "X-Orchestrate-Session";
    private static final String MIME_TYPE = "application/json";
    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Refreshed by setBaseUrl at the start of each call and read right after to build the
     * endpoint.
     */
    private String baseUrl = null;
    /**
     * Static cache from plug id to base URL, shared by all instances and emptied when the plugin
     * lookup fails.
     */
    private static final Map<String, String> baseUrlMap = Collections.synchronizedMap(new HashMap<>());

    /**
     * The parsed body is cast to T without a check, so a mismatch shows up as ClassCastException
     * where the caller assigns it. Unlike post and put, a 422 reply is not passed through here; it
     * is rewrapped as OrchApiException like any other failure.
     */
    public <T> T get(UserSessionKey sessionKey, HttpServletRequest request,
            String path, Class<T> responseClass) throws OrchApiException {
        Client client = null;
        try {
            // Must run before the endpoint is built, since it refreshes baseUrl.
            setBaseUrl(sessionKey);
            String endPoint = baseUrl + path;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = createClientRequest(client, request, endPoint);
            Response clientResponse = clientRequest.get();
            // validateResponse throws on any status other than 200 or 201, so only a success body
            // is parsed.
            return (T) new JSONParser().parse(validateResponse(endPoint, clientResponse));
        } catch (NoSuchObjectException e) {
            //Orchestrate application is not available
            return null;
        } catch (Exception e) {
            logger.error("Exception Occured while acessing Orchestrate API ,", e);
            // Only the message survives the rewrap; the original exception type and cause are not
            // kept.
            throw new OrchApiException(e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * requestObject must be non-null, or toString fails and the call ends as OrchApiException.
     */
    public <T> T post(UserSessionKey sessionKey, HttpServletRequest request, String path,
            JSONObject requestObject, Class<T> responseClass) throws OrchApiException, OrchApiInvalidInputException {
        Client client = null;
        try {
            setBaseUrl(sessionKey);
            String endPoint = baseUrl + path;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = createClientRequest(client, request, endPoint);
            Response clientResponse = clientRequest.post(Entity.entity(requestObject.toString(), MIME_TYPE));
            return (T) new JSONParser().parse(validateResponse(endPoint, clientResponse));
        } catch (NoSuchObjectException e) {
            //Orchestrate application is not available
            return null;
        } catch (OrchApiInvalidInputException e) {
            // Rethrown as is, so callers receive the 422 body as the exception message.
            throw e;
        } catch (Exception e) {
            logger.error("Exception Occured while acessing Orchestrate API ,", e);
            throw new OrchApiException(e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    public void put(UserSessionKey sessionKey, HttpServletRequest request,
            String path, JSONObject requestObject) throws OrchApiException, OrchApiInvalidInputException {
        Client client = null;
        try {
            setBaseUrl(sessionKey);
            String endPoint = baseUrl + path;
            client = ClientBuilder.newClient();
            Invocation.Builder clientRequest = createClientRequest(client, request, endPoint);
            // With no body a bare PUT is sent through method, since put needs an entity.
            Response clientResponse = requestObject != null
                    ? clientRequest.put(Entity.entity(requestObject.toString(), MIME_TYPE)) : clientRequest.method("PUT");
            // Only the status is checked; the body of a successful reply is discarded.
            validateResponse(endPoint, clientResponse);
        } catch (NoSuchObjectException e) {
            //Orchestrate application is not available
            return;
        } catch (OrchApiInvalidInputException e) {
            throw e;
        } catch (Exception e) {
            logger.error("Exception Occured while acessing Orchestrate API ,", e);
            throw new OrchApiException(e.getMessage());
        } finally {
            if (client != null) {
                client.close();
            }
        }
    }

    /**
     * The plug id of the plugin named EventQ is the cache key, so only a cache miss reads the
     * plugin's app data for its base URL.
     */
    private void setBaseUrl(UserSessionKey sessionKey) throws NoSuchObjectException {
        try {
            String plugId = pluggableService.getPlugIdByPlugName("EventQ", sessionKey);
            baseUrl = baseUrlMap.get(plugId);
            if (baseUrl == null) {
                PluggableComponentKey compkey = new PluggableComponentKey(plugId);
                baseUrl = pluggableService.getPluggableAppData(compkey, sessionKey).getBaseurl();
                baseUrlMap.put(plugId, baseUrl);
            }
        } catch (NoSuchObjectException e) {
            //Application not found, clear the cached base urls so they are fetched again
            baseUrlMap.clear();
            // Cleared so that no stale URL stays in the field while the exception propagates to
            // get, post or put.
            baseUrl = null;
            throw e;
        }
    }

    private void setRequestHeaders(Invocation.Builder clientRequest, HttpServletRequest request) {
        boolean isLoggedIn = SessionManager.isLoggedIn(request.getSession());
        request.setAttribute("isLoggedIn", isLoggedIn);
        // The SOAP60 API tool supplies the session key for the X-Orchestrate-Session header;
        // Content-Type is sent as JSON even on get.
        ApiTool soap60 = new ApiTool(SoapVersion.SOAP60.getCommonName(), request);
        String soapSessionKey = soap60.getSessionKey();
        clientRequest.header(ORCHESTRATE_SESSION, soapSessionKey);
        clientRequest.header(CONTENT_TYPE, MIME_TYPE);
    }

    private Invocation.Builder createClientRequest(Client client, HttpServletRequest request, String endPoint) throws NoSuchObjectException {
        Invocation.Builder clientRequest = client.target(endPoint).request();
        setRequestHeaders(clientRequest, request);
        return clientRequest;
    }

    private String validateResponse(String endPoint, Response clientResponse)
            throws OrchApiException, OrchApiInvalidInputException {
        // Read before the status switch so the body can be returned on success or used as the 422
        // message.
        String result = clientResponse.readEntity(String.class);
        switch (clientResponse.getStatus()) {
            // Other 2xx codes, such as 204, fall to the default branch and throw.
            case 200: // fall through
            case 201:
                return result;

            case 403:
                logger.error("Request was valid, but the server is refusing to respond to it");
                throw new OrchApiException("Request was valid, but the server is refusing to respond to it");

            case 422:
                throw new OrchApiInvalidInputException(result);

            case 500:
                logger.error("Internal server error occured while accessing orchestrate API");
                throw new OrchApiException("Internal server error occured while accessing orchestrate API");

            default:
                logger.error("Error acessing API, Status Code:" + clientResponse.getStatus());
                // Unlisted codes, e.g. 404, are reported with the endpoint and the status.
                throw new OrchApiException(endPoint, clientResponse.getStatus());
        }
    }

}
