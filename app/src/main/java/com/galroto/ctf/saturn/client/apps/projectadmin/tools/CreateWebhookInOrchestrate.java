/*
 * Creates a webhook source in the orchestrate service for a project from a raw JSON activity
 * source. execute checks the user and the ProjectAdmin permission, then copies the type, display
 * name and field mapping into a {"source": {...}} body under the orchestrate key names. It POSTs
 * that body to the project's webhooks endpoint and maps orchestrate failures onto
 * CreateWebhookInOrchestrateResponseType values.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@Dependent
public class CreateWebhookInOrchestrate implements Command<JSONObject, CreateWebhookInOrchestrateResponse> {

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private OrchApiHelper orchApiHelper;

    @Inject
    private Logger logger;

    @Inject
    private PluggableService pluggableService;

    /**
     * Only a template: :projectPath is replaced into a new string on each call.
     */
    private String createWebhookEndPoint = "/api/stable/projects/:projectPath/webhooks";

    /**
     * These keys are read from the incoming activity source, while the outgoing body uses _type,
     * display_name and field_mapping instead.
     */
    private static final String TYPE = "type";

    private static final String DISPLAY_NAME = "displayName";

    private static final String FIELD_MAPPING = "fieldMapping";

    private static final String SOURCE = "source";

    @Override
    public Class<JSONObject> getInputClass() {
        return JSONObject.class;
    }

    @Override
    public CreateWebhookInOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            JSONObject activitySource, Session session) {

        // A null user yields a null response instead of PermissionDenied.
        if (currentUserData == null) {
            return null;
        }

        CreateWebhookInOrchestrateResponse response = new CreateWebhookInOrchestrateResponse();
        // projectPath must be present, because toString on a missing key throws
        // NullPointerException. The regex split works as in the tool command, so "projects.beta"
        // gives the endpoint /api/stable/projects/beta/webhooks.
        String projectPath = activitySource.get("projectPath").toString();
        String webhookEndPoint = createWebhookEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);

        // if user has required permission create webhook API is called to CTA
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            JSONObject inputWebhook = new JSONObject();
            JSONObject inputSourceData = new JSONObject();
            // Each of type, displayName and fieldMapping goes through toString, so a missing key
            // throws NullPointerException, and every value is sent as a string.
            inputSourceData.put("_type", activitySource.get(TYPE).toString());
            inputSourceData.put("display_name", activitySource.get(DISPLAY_NAME).toString());
            inputSourceData.put("field_mapping", activitySource.get(FIELD_MAPPING).toString());
            inputWebhook.put(SOURCE, inputSourceData);
            try {
                JSONObject createdWebhookObject = orchApiHelper.post(sessionKey, session.getHttpServletRequest(),
                        webhookEndPoint, inputWebhook, JSONObject.class);
                response.setResponseType(CreateWebhookInOrchestrateResponseType.Success);
                response.setWebhookObject(createdWebhookObject);
            } catch (OrchApiInvalidInputException e) {
                logger.error("Webhook creation failed because of invalid input " + e.getMessage());
                try {
                    // Parsing the message as JSON lets field errors reach the UI. Non-JSON text
                    // leaves errors null, and the type is InvalidInput in both cases.
                    JSONObject errors = (JSONObject) new JSONParser().parse(e.getMessage());
                    response.setErrors(errors);
                } catch (ParseException ex) {
                    response.setResponseType(CreateWebhookInOrchestrateResponseType.InvalidInput);
                }
                response.setResponseType(CreateWebhookInOrchestrateResponseType.InvalidInput);
            } catch (OrchApiException e) {
                logger.error("Exception occurred in webhook creation  " + e.getMessage(), e);
                // Only these exact message strings select InternalServerError or ForbiddenRequest;
                // any other message becomes OrchestrateError.
                switch (e.getMessage()) {
                    case "Internal server error occured while accessing orchestrate API":
                        response.setResponseType(CreateWebhookInOrchestrateResponseType.InternalServerError);
                        break;
                    case "Request was valid, but the server is refusing to respond to it":
                        response.setResponseType(CreateWebhookInOrchestrateResponseType.ForbiddenRequest);
                        break;
                    default:
                        response.setResponseType(CreateWebhookInOrchestrateResponseType.OrchestrateError);
                        break;
                }
            }
        } else {
            // No POST is made for a user without project admin permission.
            response.setResponseType(CreateWebhookInOrchestrateResponseType.PermissionDenied);
        }
        return response;
    }
}
