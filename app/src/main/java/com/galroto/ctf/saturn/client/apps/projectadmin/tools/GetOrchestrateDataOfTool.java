/*
 * Reads one tool's record and its sources through OrchApiHelper for a project admin. execute takes
 * the orchestrate tool ID from the request, or looks it up from the tool mapping of the request's
 * tool ID when that is null. It then fetches the tool and, if present, its sources. The active
 * flag, ID, name and lowercased service name go into the response, with each source reformatted by
 * OrchestrateAPIUtil.formatSourceData. OrchApiException messages map to specific response types,
 * and all other exceptions map to Error.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.pluggable.model.ToolMapping;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class GetOrchestrateDataOfTool implements Command<GetOrchestrateDataOfToolRequest, GetOrchestrateDataOfToolResponse> {

    @Inject private ProjectAdmin mProjectAdmin;
    @Inject private OrchApiHelper orchApiHelper;
    @Inject private Logger logger;
    @Inject private PluggableService pluggableService;

    /**
     * Both templates take the project part of the path and the resolved orchestrate tool ID;
     * replace returns new strings, so these fields keep their placeholders.
     */
    private String toolSourcesEndPoint = "/api/stable/projects/:projectPath/tools/:toolID/sources";
    private String toolEndPoint = "/api/stable/projects/:projectPath/tools/:toolID";

    @Override
    public Class<GetOrchestrateDataOfToolRequest> getInputClass() {
        return GetOrchestrateDataOfToolRequest.class;
    }

    @Override
    public GetOrchestrateDataOfToolResponse execute(UserSessionKey sessionKey, UserDO currentUserData,
            GetOrchestrateDataOfToolRequest request, Session session) {
        // A null user returns null rather than a response object.
        if (currentUserData == null) {
            return null;
        }
        GetOrchestrateDataOfToolResponse response = new GetOrchestrateDataOfToolResponse();
        String projectPath = request.getProjectPath();
        String toolId = request.getToolId();
        String orcToolId = request.getOrcToolId();
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            try {
                // A caller-supplied orchestrate ID skips the mapping lookup.
                if(orcToolId == null){
                    orcToolId = getOrcToolMappingId(toolId, sessionKey);
                }
                // When no ID can be resolved, nothing is fetched and the response type stays null.
                if(orcToolId != null){
                    // split uses "projects." as a regex, keeping what follows "projects" plus one
                    // character: "projects.alpha" becomes "alpha". A path without that marker
                    // makes [1] throw, which is caught below as Error.
                    String endPoint = toolEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1])
                        .replace(":toolID", orcToolId);
                    JSONObject toolObject = orchApiHelper.get(sessionKey, session.getHttpServletRequest(), endPoint, JSONObject.class);
                    // A null reply, or one without a tool key, skips the field copy and the
                    // sources call, yet Success is still set below.
                    if(toolObject != null && toolObject.get("tool") != null){
                        JSONObject tool = (JSONObject) toolObject.get("tool");
                        String sourcesEndPoint = toolSourcesEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1])
                        .replace(":toolID", orcToolId);
                        // The cast needs active to be a Boolean, and toString needs id, name and
                        // service_name to be present; a missing key throws a NullPointerException,
                        // which the generic catch reports as Error.
                        response.setOrcEnabled((Boolean) tool.get("active"));
                        response.setOrcToolId(tool.get("id").toString());
                        response.setOrcToolName(tool.get("name").toString());
                        response.setServiceName(tool.get("service_name").toString().toLowerCase());

                        JSONArray sourcesArray = null;
                        JSONObject toolSourcesObject = orchApiHelper.get(sessionKey, session.getHttpServletRequest(), sourcesEndPoint, JSONObject.class);
                        // Missing sources leave the array null, and formatSourcesData gives an
                        // empty list.
                        if(toolSourcesObject.get("sources") != null){
                            sourcesArray = (JSONArray) toolSourcesObject.get("sources");
                        }
                        response.setSources(formatSourcesData(sourcesArray));
                    }
                    response.setResponseType(GetActivitySourcesOfProjectResponseType.Success);
                }

            } catch (OrchApiException e) {
                logger.error("Exception occurred while getting the ORC data of tool : " + e.getMessage(), e);
                // The exception message selects the response type, so the first two cases match
                // only on exactly these strings; any other message becomes OrchestrateError.
                switch(e.getMessage()){
                    case "Internal server error occured while accessing orchestrate API":
                        response.setResponseType(GetActivitySourcesOfProjectResponseType.InternalServerError);
                        break;
                    case "Request was valid, but the server is refusing to respond to it":
                        response.setResponseType(GetActivitySourcesOfProjectResponseType.ForbiddenRequest);
                        break;
                    default:
                        response.setResponseType(GetActivitySourcesOfProjectResponseType.OrchestrateError);
                        break;
                }
            }  catch (Exception e) {
                logger.error("Exception occurred : " + e.getMessage(), e);
                response.setResponseType(GetActivitySourcesOfProjectResponseType.Error);
            }
        } else {
            response.setResponseType(GetActivitySourcesOfProjectResponseType.PermissionDenied);
        }
        return response;
    }


    /**
     * A null input gives an empty array; otherwise each element is cast to JSONObject and
     * reformatted, keeping its order.
     */
    private JSONArray formatSourcesData(JSONArray sourcesData) {
        JSONArray formatedSources = new JSONArray();
        for(Object source : sourcesData != null ? sourcesData : new JSONArray()){
            JSONObject sourceJSON = (JSONObject) source;
            JSONObject formatedSourceJSON = OrchestrateAPIUtil.formatSourceData(sourceJSON);
            formatedSources.add(formatedSourceJSON);
        }
        return formatedSources;
    }

    /**
     * Returns the orchestrate tool ID stored in the mapping for toolId, or null when no mapping
     * exists; the NoSuchObjectException is logged and not rethrown, so execute then skips the
     * fetch.
     */
    private String getOrcToolMappingId(String toolId, UserSessionKey sessionKey){
      String orcToolId = null;
      try {
        ToolMapping toolMapping = pluggableService.findToolMappingById(toolId, sessionKey);
        orcToolId = toolMapping.getToolId();
      } catch (NoSuchObjectException e) {
        logger.error("Orc tool mapping entry not found for id : " + toolId);
      }
      return orcToolId;
    }

}
