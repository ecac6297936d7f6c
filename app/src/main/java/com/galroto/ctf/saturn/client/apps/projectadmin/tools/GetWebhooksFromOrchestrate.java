/*
 * Fetches a project's webhooks from the orchestrate REST API for the current user and wraps them
 * in a response object. After a null-user check, ProjectAdmin decides access. Only then is the
 * endpoint template filled with the project path and passed, with the live HTTP request, to
 * OrchApiHelper.get. The response type records the outcome: Success with the webhook array, Error
 * when the helper throws OrchApiException, or PermissionDenied when the admin check fails.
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

@Dependent
public class GetWebhooksFromOrchestrate implements Command<GetWebhooksFromOrchestrateRequest, GetWebhooksFromOrchestrateResponse> {

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private OrchApiHelper orchApiHelper;

    @Inject
    private Logger logger;

    @Override
    public Class<GetWebhooksFromOrchestrateRequest> getInputClass() {
        return GetWebhooksFromOrchestrateRequest.class;
    }

    /**
     * Template whose :projectPath placeholder is replaced on each call.
     */
    private final String getWebhooksEndPoint = "/api/stable/projects/:projectPath/webhooks";

    @Override
    public GetWebhooksFromOrchestrateResponse execute(UserSessionKey sessionKey, UserDO currentUserData, GetWebhooksFromOrchestrateRequest request, Session session) {

        if (currentUserData == null) {
            // No user yields no response object at all, not a PermissionDenied response.
            return null;
        }

        GetWebhooksFromOrchestrateResponse response = new GetWebhooksFromOrchestrateResponse();
        String projectPath = request.getProjectPath();
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            // split treats "projects." as a regex whose dot matches any one character, so
            // "projects.alpha" gives ["", "alpha"] and the endpoint
            // "/api/stable/projects/alpha/webhooks". The path must contain that prefix for index 1
            // to exist.
            String endPoint = getWebhooksEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1]);

            try {

                HttpServletRequest httpServletRequest = session.getHttpServletRequest();

                JSONObject webhooksObject = orchApiHelper.get(sessionKey, httpServletRequest, endPoint, JSONObject.class);

                // If the payload has no webhooks key, the response is returned with neither a type
                // nor webhooks set.
                if (webhooksObject.get("webhooks") != null) {
                    JSONArray webhooksArray = (JSONArray) webhooksObject.get("webhooks");
                    response.setWebhooks(webhooksArray);
                    response.setResponseType(GetWebhooksFromOrchestrateResponseType.Success);
                }
            } catch (OrchApiException e) {
                logger.error(" Exception occurred while fetching webhooks for project : " + projectPath + " ," + e.getMessage(), e);
                response.setResponseType(GetWebhooksFromOrchestrateResponseType.Error);
            }

        } else {
            response.setResponseType(GetWebhooksFromOrchestrateResponseType.PermissionDenied);
        }
        return response;

    }
}
