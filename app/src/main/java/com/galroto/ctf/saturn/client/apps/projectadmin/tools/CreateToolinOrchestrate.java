/*
 * Creates a tool in the orchestrate service for a project, then links the request's sources to it.
 * After a null-user check and a project admin check through ProjectAdmin, execute POSTs a tool
 * body built from the request's name and service name. It reads the new tool id from the result,
 * records a mapping from the request's tool id through PluggableService, and PUTs each source with
 * that id set. Failures of these calls become response types rather than exceptions, so callers
 * read the outcome from the returned response.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@Dependent
public class CreateToolinOrchestrate implements Command<CreateToolinOrchestrateRequest, CreateToolinOrchestrateResponse> {

    @Inject
    private ProjectAdmin                mProjectAdmin;

    @Inject
    private OrchApiHelper               orchApiHelper;

    @Inject
    private Logger                      logger;

    @Inject
    private PluggableService            pluggableService;

    /**
     * Only a template: replace returns a new string on each call and the field itself never
     * changes, so one instance can serve many requests.
     */
    private String                      createToolEndPoint   = "/api/stable/projects/:projectPath/tools";

    /**
     * Holds both :projectPath and :sourceID, and each source gets its own endpoint built from this
     * template.
     */
    private String                      updateSourceEndPoint = "/api/stable/projects/:projectPath/sources/:sourceID";

    @Override
    public Class<CreateToolinOrchestrateRequest> getInputClass() {
        return CreateToolinOrchestrateRequest.class;
    }

    @Override
    public CreateToolinOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            CreateToolinOrchestrateRequest request, Session session) {

        // Without a user no response object is built, so callers get null rather than a
        // PermissionDenied response.
        if (currentUserData == null) {
            return null;
        }

        CreateToolinOrchestrateResponse response = new CreateToolinOrchestrateResponse();
        String projectPath = request.getProjectPath();
        // split takes a regular expression, so the dot matches any one character. For
        // "projects.alpha" the limit of 2 yields ["", "alpha"] and the endpoint becomes
        // /api/stable/projects/alpha/tools. A path without "projects" followed by a character
        // gives a one-element array and throws ArrayIndexOutOfBoundsException before the
        // permission check runs.
        String toolEndPoint = createToolEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);

        // if user has required permission create tool API is called to CTA
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {

            // The body is nested as {"tool": {"name": ..., "service_name": ...}}.
            JSONObject inputData = new JSONObject();
            inputData.put("name", request.getToolName());
            inputData.put("service_name", request.getServiceName());

            JSONObject inputTool = new JSONObject();
            inputTool.put("tool", inputData);

            try {
                JSONObject createdToolObject = orchApiHelper.post(sessionKey, session.getHttpServletRequest(),
                        toolEndPoint, inputTool, JSONObject.class);
                List<JSONObject> sources = request.getSources();
                // The orchestrate id is read from the "tool" object of the POST result and
                // stored against the request's tool id, if any, before any source is updated.
                String toolID = ((JSONObject) createdToolObject.get("tool")).get("id").toString();
                if (request.getToolID() != null) {
                    pluggableService.createToolMapping(request.getToolID(), toolID, sessionKey);
                }

                // if sources exists associate them with the tool
                if (sources != null) {
                    // A null source list skips linking.
                    String sourceUpdateEndPoint = updateSourceEndPoint.replace(":projectPath",
                            projectPath.split("projects.", 2)[1]);
                    // Each source object from the request is changed in place, gaining tool_id and
                    // active=true, before OrchestrateAPIUtil.parseSourceData builds the PUT body
                    // from it. If one PUT throws, the loop stops. The tool, its mapping and the
                    // sources already updated stay as they are, and the response gets an error
                    // type with no tool object.
                    for (JSONObject sourceObject : sources) {
                        sourceObject.put("tool_id", toolID);
                        String endPoint = sourceUpdateEndPoint.replace(":sourceID", sourceObject.get("id").toString());
                        sourceObject.put("active", true);
                        JSONObject source = OrchestrateAPIUtil.parseSourceData(sourceObject);
                        orchApiHelper.put(sessionKey, session.getHttpServletRequest(), endPoint, source);
                    }
                }

                // Success and the tool object are set only after every source PUT has returned.
                response.setResponseType(CreateToolinOrchestrateResponseType.Success);
                response.setToolObject(createdToolObject);
            } catch (OrchApiInvalidInputException e) {

                try {
                    logger.error(" Tool creation failed in ORC due to invalid input : " + e.getMessage());
                    // The exception message is parsed as JSON so that field errors can reach the
                    // UI. If it is not JSON, errors stays null, and in both cases the type ends up
                    // InvalidInput.
                    JSONObject errors = (JSONObject) new JSONParser().parse(e.getMessage());
                    response.setErrors(errors);
                } catch (ParseException ex) {
                    response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
                }
                response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
            } catch (OrchApiException e) {
                logger.error(" Exception occurred in tool creation : " + e.getMessage(), e);
                // The type is chosen by exact message text: only these two strings map to specific
                // types, and any other message falls to OrchestrateError.
                switch (e.getMessage()) {
                case "Internal server error occured while accessing orchestrate API":
                    response.setResponseType(CreateToolinOrchestrateResponseType.InternalServerError);
                    break;
                case "Request was valid, but the server is refusing to respond to it":
                    response.setResponseType(CreateToolinOrchestrateResponseType.ForbiddenRequest);
                    break;
                default:
                    response.setResponseType(CreateToolinOrchestrateResponseType.OrchestrateError);
                    break;
                }
            } catch (ObjectAlreadyExistsException e) {
                // Reported as ObjectAlreadyExists without setting the tool object.
                logger.error("Tool creation failed, object already exists : " + e.getMessage(), e);
                response.setResponseType(CreateToolinOrchestrateResponseType.ObjectAlreadyExists);
            }
        } else {
            // A user without admin rights gets PermissionDenied, and no orchestrate call is made.
            response.setResponseType(CreateToolinOrchestrateResponseType.PermissionDenied);
        }
        return response;
    }

}
