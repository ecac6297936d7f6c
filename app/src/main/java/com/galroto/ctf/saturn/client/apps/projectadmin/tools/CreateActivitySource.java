/*
 * Creates an activity source for a project through the orchestration REST API. The input JSON's
 * projectPath is turned into the endpoint path and checked against project-admin rights.
 * OrchestrateAPIUtil.parseSourceData reshapes the body, and orchApiHelper.post returns the created
 * source. Failures from that call are logged and mapped to response types rather than thrown.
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

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

@Dependent
public class CreateActivitySource implements Command<JSONObject, CreateActivitySourceResponse> {

    @Inject
    private ProjectAdmin mProjectAdmin;

    @Inject
    private OrchApiHelper orchApiHelper;

    @Inject
    private Logger logger;

    /**
     * The ":projectPath" placeholder in this path template is replaced for each request.
     */
    private String createSourceEndPoint = "/api/stable/projects/:projectPath/sources";

    @Override
    public Class<JSONObject> getInputClass() {

        return JSONObject.class;
    }

    @Override
    public CreateActivitySourceResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            JSONObject activitySource, Session session) {


        // With no current user the command returns null instead of a response.
        if (currentUserData == null) {
            return null;
        }

        CreateActivitySourceResponse response = new CreateActivitySourceResponse();

        String projectPath = activitySource.get("projectPath").toString();
        // The split pattern is a regular expression, so the dot matches any character, and the
        // path must contain "projects" plus at least one more character or indexing [1] throws.
        // Example: "projects.alpha" gives "/api/stable/projects/alpha/sources".
        String endPoint = createSourceEndPoint.replace(":projectPath",
            projectPath.split("projects.", 2)[1]);


        // The admin check uses the full project path, not the shortened one placed in the
        // endpoint.
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {

            JSONObject inputSource = OrchestrateAPIUtil.parseSourceData(activitySource);
            try {
                JSONObject createdSourceObject = orchApiHelper.post(sessionKey,
                    session.getHttpServletRequest(), endPoint, inputSource, JSONObject.class);
                response.setResponseType(CreateActivitySourceResponseType.Success);
                response.setSourceObject(createdSourceObject);
            } catch (OrchApiInvalidInputException e) {
                logger.error("ORC source creation fails beacause of invalid input "
                        + e.getMessage());
                // The exception message is read as a JSON object of errors; if it does not parse,
                // the errors stay unset, and the type is InvalidInput either way.
                try {
                    JSONObject errors = (JSONObject) new JSONParser().parse(e.getMessage());
                    response.setErrors(errors);
                } catch (ParseException ex) {
                    response.setResponseType(CreateActivitySourceResponseType.InvalidInput);
                }
                response.setResponseType(CreateActivitySourceResponseType.InvalidInput);
            } catch (OrchApiException e) {
                logger.error(
                    "Exception occurred in ORC source creation  " + e.getMessage(), e);

                // Two exact message texts select specific response types; any other message
                // becomes OrchestrateError.
                switch (e.getMessage()) {
                    case "Internal server error occured while accessing orchestrate API":
                        response.setResponseType(CreateActivitySourceResponseType
                                .InternalServerError);
                        break;

                    case "Request was valid, but the server is refusing to respond to it":
                        response.setResponseType(CreateActivitySourceResponseType.ForbiddenRequest);
                        break;

                    default:
                        response.setResponseType(CreateActivitySourceResponseType
                                .OrchestrateError);
                        break;
                }
            }

        } else {
            response.setResponseType(CreateActivitySourceResponseType.PermissionDenied);
        }
        return response;
    }

}
