/*
 * Fetches the tool list of one project from the orchestrate API for a signed-in user who passes
 * the project admin check. The project path is turned into an API endpoint, the call goes through
 * OrchApiHelper together with the current HTTP request, and the result is wrapped as Success,
 * Error or PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.servlet.http.HttpServletRequest;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Fetch orchestrate tools
 */

@Dependent
public class GetToolsFromOrchestrate implements Command<GetToolsFromOrchestrateRequest, GetToolsFromOrchestrateResponse> {

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private OrchApiHelper orchApiHelper;

    @Inject
    private Logger logger;

    @Override
    public GetToolsFromOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetToolsFromOrchestrateRequest request, Session session) {
        if (currentUserData == null) {
            return null;
        }
        GetToolsFromOrchestrateResponse response = new GetToolsFromOrchestrateResponse();
        String projectPath = request.getProjectPath();
        boolean hasProjectPermission = mProjectAdmin.get(sessionKey, currentUserData, projectPath);
        if (hasProjectPermission) {
            // The path must contain "projects." followed by the project name; for "projects.alpha"
            // the endpoint becomes "/api/stable/projects/alpha/tools". split takes a regex, so the
            // dot matches any character.
            String endPoint = getToolsEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);
            JSONArray toolsArray = new JSONArray();
            try {
                HttpServletRequest httpServletRequest = session.getHttpServletRequest();
                JSONObject toolsObject = orchApiHelper.get(sessionKey, httpServletRequest, endPoint, JSONObject.class);
                // If the reply has no tools entry, the response type stays null, which
                // GetProjectTools treats the same as a failure.
                if (toolsObject.get("tools") != null) {
                    toolsArray = (JSONArray) toolsObject.get("tools");
                    response.setTools(toolsArray);
                    response.setResponseType(GetToolsFromOrchestrateType.Success);
                }
            } catch (OrchApiException e) {
                logger.error(" Exception occurred while fetching tools for project : " + projectPath + " ," + e.getMessage(), e);
                response.setResponseType(GetToolsFromOrchestrateType.Error);
            }
        } else {
            response.setResponseType(GetToolsFromOrchestrateType.PermissionDenied);
        }
        return response;
    }

    @Override
    public Class<GetToolsFromOrchestrateRequest> getInputClass() {
        return GetToolsFromOrchestrateRequest.class;
    }

    /**
     * The :projectPath token is replaced on each call; the field itself is never changed.
     */
    private final String getToolsEndPoint = "/api/stable/projects/:projectPath/tools";

}
