/*
 * Serves a JSON endpoint that returns one user's taskboard settings for a project. It reports the
 * auto-assign and include-closed flags from the stored task board preferences, the last-visited
 * team and planning folder from the user vault, and the caller's project access level. execute
 * first resolves the project's tracker application folder and saves it as the tracker view
 * preference. It then checks view permission and reads the preferences, the vault and the planning
 * folder chain, in that order. Path, lookup and project errors produce an Error response with a
 * blank team and folder.
 */
package com.galroto.ctf.saturn.client.apps.taskboard;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.TaskboardPreferences;
import com.jalvinex.sf.client.common.preferences.TaskboardSettings;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.EnumMap;

import javax.inject.Inject;
import javax.servlet.annotation.WebServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/taskboard/getTaskboardSettings")
public class GetTaskboardSettings extends JSONServlet<GetTaskboardSettingsRequest, GetTaskboardSettingsResponse>
{
    /**
     * Serialization id required because the class is a servlet.
     */
    private static final long serialVersionUID = 3818667379551296896L;

    /**
     * Used only to load planning folders, first the last-visited one and then each of its
     * ancestors.
     */
    @Inject
    private PlanningFolderService planningFolderService;
    @Inject
    private CoreService coreService;
    /**
     * Provides both the tracker view permission check and the project access level.
     */
    @Inject
    private AccessControlService accessControlService;
    /**
     * Supplies the recently visited team and planning folder ids for this user and project.
     */
    @Inject
    private UserVaultService userVaultService;

    public GetTaskboardSettings()
    {
        // Registers GetTaskboardSettingsRequest as the request type with the JSONServlet base.
        super(GetTaskboardSettingsRequest.class);
    }

    /**
     * Returns null, not a response, when the caller lacks tracker view permission. Otherwise it
     * returns a response whose type is Success or Error.
     */
    @Override
    public GetTaskboardSettingsResponse
            execute(HttpServletRequest req, HttpServletResponse resp, GetTaskboardSettingsRequest configReq, Session session)
    {
        GetTaskboardSettingsResponse response = new GetTaskboardSettingsResponse();
        TaskboardPreferences taskboardPreferences = null;
        TaskboardSettings taskboardSettings = null;
        try {
            UserSessionKey sessionKey = SessionManager.getUserSessionKey(req);
            // The tracker application folder is derived from the project path. Its key is used
            // only to record the tracker view preference.
            FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(ProjectPath.fromMercury(configReq.getProjectPath()));
            // Exposes the login state of the HTTP session to the rest of the request as the
            // isLoggedIn attribute.
            req.setAttribute("isLoggedIn", SessionManager.isLoggedIn(req.getSession()));
            FolderKey appFolderKey = this.coreService.getFolderKey(trackerAppFolderPath, sessionKey);
            // This runs before the permission check, so the preference is written even when the
            // method then returns null.
            TrackerUtil.saveTrackerViewPreference(req, "trackView", appFolderKey.getGuid());
            boolean hasTrackerViewPermission = this.accessControlService.hasGeneralPermission(ProjectPath.fromMercury(configReq
                    .getProjectPath()), TrackerAppFolderType.CATEGORY_VIEW.VIEW, sessionKey);
            // Without view permission nothing else is read, and the caller gets null rather than a
            // NoPermission type.
            if (!hasTrackerViewPermission) {
                return null;
            }
            ProjectKey projectKey = this.coreService.getProjectKey(ProjectPath.fromMercury(configReq.getProjectPath()), sessionKey);
            // Preferences are looked up per project guid under the TASK_BOARD type and the
            // "tracker" key. Both flags below come from these settings.
            taskboardPreferences = TaskboardPreferences.getPreferences(req, PreferenceType.TASK_BOARD, projectKey.getGuid(), "tracker");
            taskboardSettings = taskboardPreferences.getTaskboardSettings();
            /* Set autoAssign */
            response.setAutoAssign(taskboardSettings.isAutoAssign());
            response.setIncludeClosedArtifacts(taskboardSettings.isIncludeClosedArtifacts());
            String lastVisitedPfId = null;
            try {
                // The vault lookup has its own try block so that a PermissionDeniedException still
                // lets the remaining settings return. In that case lastVisitedPfId stays null and
                // no team id is set.
                EnumMap<UserVaultData, String> recentlyVisitedMap = this.userVaultService
                        .getLastVisited(UserVaultData.RECENTLY_VISITED_TEAM_AND_PF, projectKey.getGuid(), sessionKey.getGuid());
                lastVisitedPfId = recentlyVisitedMap.get(UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER);
                response.setTeamId(recentlyVisitedMap.get(UserVaultData.RECENTLY_VISITED_TEAM));
            } catch (PermissionDeniedException e) {
                // NOP
            }

            /* Set planningFolder Path */
            String lasVisitedPfPath = "";
            // A null or empty folder id skips every folder lookup, so the response folder path
            // stays "".
            if (!StringUtil.isEmpty(lastVisitedPfId)) {
                PlanningFolderDO planningDO = this.planningFolderService.getPlanningFolderData(new PlanningFolderKey(lastVisitedPfId),
                        sessionKey);
                lasVisitedPfPath = planningDO.getPath().getFolderPathString();
                // if this pf or its ancestor is closed, clear the path
                while (true) {
                    if (planningDO.getStatus().equals("Closed")) {
                        lasVisitedPfPath = "";
                        break;
                    }
                    if (planningDO.getParentFolderId() instanceof PlanningFolderKey) {
                        planningDO = this.planningFolderService.getPlanningFolderData((PlanningFolderKey) planningDO.getParentFolderId(),
                                sessionKey);
                    } else {// top level planning folder
                        break;
                    }
                }
            }
            response.setFolderPath(lasVisitedPfPath);
            // The Integer returned here is unboxed into the response's int field.
            Integer accessLevel = this.accessControlService.getProjectAccessLevel(projectKey, sessionKey);
            response.setProjAccessLevel(accessLevel);

            // no session
            if (UserConstants.ANONYMOUS_USERSESSION_KEY.equals(sessionKey.toString())) {
                response.setTeamId(configReq.getTeamId());
                response.setFolderPath(configReq.getPlanningFolderPath());
            }
            response.setResponseType(GetTaskboardSettingsResponseType.Success);
        } catch (InvalidPathException | NoSuchObjectException | InvalidProjectException e) {
            response.setTeamId("");
            response.setFolderPath("");
            response.setResponseType(GetTaskboardSettingsResponseType.Error);
        }
        return response;
    }
}
