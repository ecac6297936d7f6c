/*
 * Pushes a tool's name and traceability state to Orchestrate through PUT calls on OrchApiHelper,
 * or hands the whole request to CreateToolinOrchestrate when it has no Orchestrate tool id. Only a
 * project admin gets past the first check; anyone else gets PermissionDenied. With traceability
 * on, each source is updated from its own data; with it off, each source gets a deactivate PUT
 * with no body. Orchestrate failures become response types, and an invalid-input message is parsed
 * as JSON into the response errors.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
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

/**
 * @description Updates Tool data in Orchestrate. 
 *
 */
@Dependent
public class UpdateToolDataInOrchestrate implements
        Command<CreateToolinOrchestrateRequest, CreateToolinOrchestrateResponse> {
    
    @Inject
    private ProjectAdmin mProjectAdmin;
    
    @Inject
    private OrchApiHelper orchApiHelper;
    
    @Inject 
    private CreateToolinOrchestrate createToolinOrchestrate;
    
    @Inject
    private Logger logger;
    /**
     * The ":projectPath", ":toolID" and ":sourceID" placeholders in these templates are filled per
     * request with String.replace.
     */
    private String updateToolEndPoint = "/api/stable/projects/:projectPath/tools/:toolID";
    private String updateSourceEndPoint = "/api/stable/projects/:projectPath/sources/:sourceID";
    private String deactivateSourceEndPoint = "/api/stable/projects/:projectPath/sources/:sourceID/deactivate";
    
    /**
     * Gets the class of the request data structure.
     *
     * @return the Class of the request.
     */
    @Override
    public Class<CreateToolinOrchestrateRequest> getInputClass() {
        return CreateToolinOrchestrateRequest.class;
    }
    
    @Override
    public CreateToolinOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            CreateToolinOrchestrateRequest execute, Session session) {
        // A null user yields a null result rather than a response object.
        if(currentUserData == null) {
            return null;
        }
        CreateToolinOrchestrateResponse response = new CreateToolinOrchestrateResponse();
        String projectPath = execute.getProjectPath();
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            // Request body shape is {"tool": {"name": ..., "active": ...}}, so the traceability
            // flag also sets the tool's active state.
            JSONObject inputData = new JSONObject();
            inputData.put("name", execute.getToolName());
            inputData.put("active", execute.isOrcTraceabilityEnabled());
            JSONObject inputTool = new JSONObject();
            inputTool.put("tool", inputData);
            try {
                // Presence of an Orchestrate tool id alone decides between updating here and
                // creating through the other command.
                boolean isToolExists = execute.getOrcToolID() != null;
                if(isToolExists) {
                    // Split takes a regex, so "." matches any character; "projects.alpha" splits
                    // into "" and "alpha", and a path without that marker makes index 1 throw
                    // ArrayIndexOutOfBoundsException.
                    String toolEndPoint = updateToolEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]).replace(":toolID", 
                            execute.getOrcToolID());
                    // The tool is updated before its sources, so a failing tool PUT skips every
                    // source call.
                    orchApiHelper.put(sessionKey, session.getHttpServletRequest(), toolEndPoint, inputTool);
                    if(execute.isOrcTraceabilityEnabled()) {
                        String sourceUpdateEndPoint = updateSourceEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
                        List<JSONObject> sources = execute.getSources();
                        // Each source must carry an "id"; an exception on one source ends the
                        // loop, leaving earlier sources already changed.
                        for(JSONObject sourceObject: sources) {
                            String endPoint = sourceUpdateEndPoint.replace(":sourceID", sourceObject.get("id").toString());
                            // The PUT body is built from the source object by
                            // OrchestrateAPIUtil.parseSourceData.
                            JSONObject source = OrchestrateAPIUtil.parseSourceData(sourceObject);
                            orchApiHelper.put(sessionKey, session.getHttpServletRequest(), endPoint, source);
                        }
                    } else {
                        // traceability disabled: deactivate the tool's sources in Orchestrate
                        String sourceDeactivateEndPoint = deactivateSourceEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
                        List<JSONObject> sources = execute.getSources();
                        for(JSONObject sourceObject: sources) {
                            String deactivateEndPoint =  sourceDeactivateEndPoint.replace(":sourceID", sourceObject.get("id").toString());
                            // The deactivate call sends no body.
                            orchApiHelper.put(sessionKey, session.getHttpServletRequest(), deactivateEndPoint, null);
                        }
                    } 
                    // Success is set only after the tool and every source call returned.
                    response.setResponseType(CreateToolinOrchestrateResponseType.Success);
                } else {
                    // The create command's response replaces the one built here.
                    response = createToolinOrchestrate.execute(sessionKey, currentUserData, execute, session);
                }
            } catch(OrchApiInvalidInputException e) {
              try {
                  logger.error(" Tool Updation failed in ORC due to invalid input : " + e.getMessage());
                  // The exception message is expected to be JSON text; if parsing fails, errors
                  // stay unset.
                  JSONObject errors = (JSONObject)new JSONParser().parse(e.getMessage());
                  response.setErrors(errors);
              } catch(Exception ex){
                  response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
              }
              // InvalidInput is set whether or not the errors were parsed.
              response.setResponseType(CreateToolinOrchestrateResponseType.InvalidInput);
            } catch(OrchApiException e) {
                logger.error(" Exception occurred in tool creation : " + e.getMessage(), e);
                // Outcomes are chosen by exact message text; any other message gives
                // OrchestrateError.
                switch(e.getMessage()) {
                case "Internal server error occured while accessing orchestrate API" :
                    response.setResponseType(CreateToolinOrchestrateResponseType.InternalServerError);
                    break;
                 case "Request was valid, but the server is refusing to respond to it" :
                     response.setResponseType(CreateToolinOrchestrateResponseType.ForbiddenRequest);
                     break;
                 default : response.setResponseType(CreateToolinOrchestrateResponseType.OrchestrateError);
                     break;
                }
            }
        } else {
            response.setResponseType(CreateToolinOrchestrateResponseType.PermissionDenied);
        }
        return response;
    }
}
