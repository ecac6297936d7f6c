/*
 * Lists the work item sources linked to a project's trackers, fetched through OrchApiHelper. After
 * a null-user check and a project-admin check, execute joins the IDs of every tracker in the
 * project into a comma-separated string. It fills those IDs and the project part of the path into
 * an endpoint template, then reformats each returned source with
 * OrchestrateAPIUtil.formatSourceData. Any exception along the way is logged and reported as
 * Error, and a failed admin check gives PermissionDenied.
 */
package com.galroto.ctf.saturn.client.apps.projectadmin.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.saturn.client.apps.permission.project.ProjectAdmin;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.tracker.TrackerList;
import com.jalvinex.sf.server.services.tracker.TrackerRow;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

@Dependent
public class GetInternalTrackerSourcesOfProject implements
        Command<String, GetActivitySourcesOfProjectResponse> {

    @Inject private ProjectAdmin mProjectAdmin;
    @Inject private OrchApiHelper orchApiHelper;
    @Inject private TrackerService trackerService;
    @Inject private CoreService coreService;
    @Inject private Logger logger;

    /**
     * Template whose :projectPath and :trackerIds placeholders are filled in execute; replace
     * returns a new string, so the field keeps its placeholders across calls.
     */
    private String sourcesEndPoint = "/api/stable/projects/:projectPath/sources/work_item_sources_by_tracker_ids?tracker_ids=:trackerIds";

    @Override
    public Class<String> getInputClass() {
        return String.class;
    }

    @Override
    public GetActivitySourcesOfProjectResponse execute(UserSessionKey sessionKey,
            UserDO currentUserData, String projectPath, Session session) {
        // A null user returns null instead of a response object.
        if (currentUserData == null) {
            return null;
        }
        GetActivitySourcesOfProjectResponse response = new GetActivitySourcesOfProjectResponse();
        if (mProjectAdmin.get(sessionKey, currentUserData, projectPath)) {
            try {
                JSONArray sourcesArray = null;
                String trackerIds = getTrackerIdsAsString(projectPath, sessionKey);
                // split treats "projects." as a regex, so everything after "projects" plus any one
                // character is kept: "projects.alpha" gives "alpha". A path without that marker
                // makes [1] throw, and the catch below turns that into Error.
                String endPoint = sourcesEndPoint.replace(":projectPath", projectPath.split("projects.", 2)[1])
                        .replace(":trackerIds", trackerIds);
                JSONObject sourcesObject = orchApiHelper.get(sessionKey, session.getHttpServletRequest(), endPoint, JSONObject.class);
                // Without a sources key the array stays null, and formatSourcesData gives an
                // empty list.
                if(sourcesObject.get("sources") != null){
                    sourcesArray = (JSONArray) sourcesObject.get("sources");
                }
                response.setSources(formatSourcesData(sourcesArray));
                response.setResponseType(GetActivitySourcesOfProjectResponseType.Success);
            } catch (Exception e) {
                logger.error("Exception occurred while getting the internal tracker sources: " + e.getMessage(), e);
                response.setResponseType(GetActivitySourcesOfProjectResponseType.Error);
            }
        } else {
            response.setResponseType(GetActivitySourcesOfProjectResponseType.PermissionDenied);
        }
        return response;
    }

    /**
     * Joins the IDs of all trackers in the project with commas and no spaces; three trackers a, b
     * and c give "a,b,c", and a project with no trackers gives an empty string. Lookup and
     * permission exceptions propagate to execute's catch.
     */
    private String getTrackerIdsAsString(String projectPath, UserSessionKey sessionKey)
            throws RBACPermissionDeniedException, NoSuchObjectException {
        ProjectKey projectKey = coreService.getProjectKey(ProjectPath.fromMercury(projectPath), sessionKey);
        TrackerList<TrackerRow> trackerList = trackerService.listTrackers(projectKey, sessionKey);
        StringBuffer queryParam = new StringBuffer("");
        int trackersCount = trackerList.size();
        for(int i = 0; i < trackersCount; i++){
            queryParam.append(trackerList.get(i).getId());
            // The comma is left off after the last ID, so the list has no trailing separator.
            if(i != trackersCount - 1){
                queryParam.append(",");
            }
        }
        return queryParam.toString();
    }

    /**
     * Returns a new array with each source passed through OrchestrateAPIUtil.formatSourceData in
     * the same order; a null input counts as empty, and an element that is not a JSONObject makes
     * the cast throw.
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
}
