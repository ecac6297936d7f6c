/*
 * Renders the project planning board page. After a view-permission check on the tracker
 * application folder, it fills request attributes with the message bundle, swim-lane sizing, board
 * permissions, the planning folder hierarchy and the user's saved column settings, then forwards
 * to "show". Column settings are read from the user preference stored under the planning
 * application folder's GUID and the "projectBoards" key. Before they are rendered, they are
 * checked against the planning data, so a column pointing at a closed or missing folder, or at a
 * team that no longer resolves, comes back blank.
 */
package com.jalvinex.sf.client.apps.projectboards;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.team.service.TeamService;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PlanningBoardColumnSetting;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * This action renders the PlanningBoards rendering the swim lanes with planning folder hierarchy.
 * 
 */
public class PlanningBoardAction extends AbstractAction {

    /**
     * This method will be call when trying to render to planning boards. It will render the swim lanes and columns
     * based on the user's column preferences.
     * @param mapping ActionMapping
     * @param form ActionForm
     * @param request HttpServletRequest
     * @param response HttpServletResponse
     * @return ActionForward this will return the "show" forward name
     * @throws RBACPermissionDeniedException this exception will be thrown if the user does not have expected permissions
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws RBACPermissionDeniedException {
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();

        FolderPath trackerAppFolderPath = TrackerApplication.getApplicationFolder(projectPath);
        // The permission check runs first and throws RBACPermissionDeniedException, so no request
        // attribute is set for a user without view rights on the tracker application.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolderPath);
        JSONObject message = PlanningBoardJSONUtil.renderProjectBoardMessageBundle(request);
        request.setAttribute("messages", message.toJSONString());
        request.setAttribute("projectPath", projectPath);
        request.setAttribute("swimLaneSize", 3);
        int batchSize = TrackerUtil.getPlanningBoardSwimLaneLimit(sessionKey);
        request.setAttribute("swimLaneLimit", batchSize);

        ProjectBoardPermissionsUtil.setPlanningPermissions(request, projectPath, sessionKey);
        // The set is created empty and is handed only to the column-settings step, where it
        // decides which columns get reset.
        Set<String> hiddenFolders = new HashSet<String>();
        JSONObject pfHierarchyTree = PlanningBoardHelperUtil.renderPlanningFolderHierarchy(request, sessionKey,
                projectPath);
        renderPlanningColumnSelectionSettings(request, sessionKey, projectPath, hiddenFolders);
        
        FolderKey appFolderKey = getCoreService().getFolderKey(trackerAppFolderPath, new UserSessionKey[]{ getSessionKey() });
        // Records planView under the tracker application folder's GUID, while the column
        // preferences in renderPlanningColumnSelectionSettings are keyed by the planning
        // application folder's GUID, so two different folder keys are looked up in one request.
        TrackerUtil.saveTrackerViewPreference(request, "planView", appFolderKey.getGuid());
        // Only the "children" entry of the returned hierarchy reaches the page, not the whole tree
        // object.
        request.setAttribute("pf_hierarchy", pfHierarchyTree.get("children"));
        return findForward(mapping, "show");
    }

    /**
     * This method takes care of fetching column settings from user preferences.
     * @param request HttpServletRequest
     * @param sessionKey  UserSessionKey
     * @param projectPath ProjectPath
     * @param hiddenFolders Set 
     */
    private void renderPlanningColumnSelectionSettings(HttpServletRequest request, UserSessionKey sessionKey,
            ProjectPath projectPath, Set<String> hiddenFolders) {
        // The lookup uses the same preference type, planning folder GUID and "projectBoards" key
        // that PlanningBoardColumnSettingsAction saves with, so settings posted there are read
        // back here.
        FolderPath appFolder = PlanningApplication.getApplicationFolder(projectPath);
        FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[] { sessionKey });
        PlanningBoardColumnPreferences preferences = PlanningBoardColumnPreferences.getPreferences(request,
                PreferenceType.PLANNING_BOARD_COLUMNS, appFolderKey.getGuid(), "projectBoards");
        // Both update steps change the settings in place before they are rendered. Columns on
        // hidden folders are blanked first, then the rest are checked against the stored folders
        // and teams.
        updatePreferenceToBeValid(preferences, hiddenFolders);
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        updateColumnSetting(preferences.getColumnSettings(), projectKey);
        JSONArray columnPreferences = PlanningBoardJSONUtil.renderPlanningColumnSelectionSettings(preferences
                .getColumnSettings());
        request.setAttribute("pf_column_settings", columnPreferences.toJSONString());
    }

    /**
     * This method validates the column preferences. Columns pointing to a hidden folder get their planning folder
     * path and team id cleared.
     * @param preferences PlanningBoardColumnPreferences
     * @param hiddenFolders Set of folders which has been hidden.
     */
    private void updatePreferenceToBeValid(PlanningBoardColumnPreferences preferences, Set<String> hiddenFolders) {
        // A column is reset only when its path is non-empty and listed in hiddenFolders. Path and
        // team are cleared together so no team stays attached to a column without a folder.
        for (PlanningBoardColumnSetting planningBoardColumnSetting : preferences.getColumnSettings()) {
            if (!planningBoardColumnSetting.getPlanningFolderPath().isEmpty()
                    && hiddenFolders.contains(planningBoardColumnSetting.getPlanningFolderPath())) {
                planningBoardColumnSetting.setPlanningFolderPath("");
                planningBoardColumnSetting.setTeamId("");
            }
        }
    }

    /**
     * This method just updates the column setting from user preference with relation to the actual
     * items in the data layer.
     * @param columnSettings List of PlanningBoardColumnSetting
     * @param projectKey ProjectKey
     */
    private void updateColumnSetting(List<PlanningBoardColumnSetting> columnSettings, ProjectKey projectKey) {
        PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
        for (PlanningBoardColumnSetting setting : columnSettings) {
            // Columns with an empty folder path are skipped entirely, including any team id they
            // still hold.
            if (!StringUtil.isEmpty(setting.getPlanningFolderPath())) {
                PlanningFolderDO planningFolder = null;
                try {
                    planningFolder = planningApp.getPlanningFolderData(new FolderPath(getProjectPath(), setting
                            .getPlanningFolderPath()), new UserSessionKey[] { getSessionKey() });
                    // A closed folder is raised as InvalidPathException so that it shares the
                    // catch below, which blanks path, title and team.
                    if (planningFolder.getStatus().equalsIgnoreCase("Closed")) {
                        throw new InvalidPathException(planningFolder.getPath());
                    }
                    FolderKey parentFolderKey = planningFolder.getParentFolderId();
                    // Walks up the ancestors for as long as the parent is a planning folder, and
                    // stops at the first parent of another kind. A closed ancestor blanks the
                    // column just as a closed folder does. For example, a folder under a closed
                    // parent under an open top-level folder is cleared.
                    while (parentFolderKey instanceof PlanningFolderKey) {
                        PlanningFolderDO parentPlanningDO = planningApp.getPlanningFolderData(
                                (PlanningFolderKey) parentFolderKey, new UserSessionKey[] { getSessionKey() });
                        if (parentPlanningDO.getStatus().equals("Closed")) {
                            throw new InvalidPathException(planningFolder.getPath());
                        }
                        parentFolderKey = parentPlanningDO.getParentFolderId();
                    }
                    // The saved path and title are replaced by the server's values, so the
                    // rendered column shows the folder's current path string and title.
                    setting.setPlanningFolderPath(planningFolder.getPath().getFolderPathString());
                    setting.setPlanningFolderTitle(planningFolder.getTitle());
                    String savedTeamId = setting.getTeamId();
                    // An empty team id skips every team lookup and is written back as empty.
                    if (!StringUtil.isEmpty(savedTeamId)) {
                        try {
                            TeamService teamService = ServiceUtil.getTeamService();
                            if (!savedTeamId.equalsIgnoreCase("None")) {
                                // The returned team data is not used. The call serves only as a
                                // lookup, and any of the three exceptions caught below clears the
                                // saved team id.
                                teamService.getTeamData(savedTeamId, new String[] { getSessionKey().getGuid() });
                            }
                            else {
                                // Team named None is selected, clear it when the project has no teams
                                Iterable<Team> teamsList = teamService.getTeams(projectKey.getGuid(), new String[] { getSessionKey()
                                        .getGuid() });
                                // With "None" chosen, the value is kept only if the project has at
                                // least one team. A project with zero teams turns "None" into an
                                // empty team id.
                                if (!teamsList.iterator().hasNext()) {
                                    savedTeamId = "";

                                }
                            }
                        }
                        catch (InvalidProjectException e) {
                            // Team lookup failures clear only the team. The folder path and title
                            // set above stay in place.
                            savedTeamId = "";
                        }
                        catch (NoSuchObjectException e) {
                            savedTeamId = "";
                        }
                        catch (PermissionDeniedException e) {
                            savedTeamId = "";
                        }
                    }
                    // Writes back the team id, which may now have been cleared by one of the
                    // checks above.
                    setting.setTeamId(savedTeamId);
                }
                catch (InvalidPathException ipe) {
                    setting.setPlanningFolderPath("");
                    setting.setPlanningFolderTitle("");
                    setting.setTeamId("");
                }
                catch (NoSuchObjectException e) {
                    // A folder or ancestor that can no longer be found resets the column in the
                    // same way as a closed one.
                    setting.setPlanningFolderPath("");
                    setting.setPlanningFolderTitle("");
                    setting.setTeamId("");
                }
            }
        }
    }

    /**
     * returns history enabled key
     * 
     * @return true
     */
    @Override
    protected boolean isHistoryEnabledAction() {
        // Always true, so the base action treats this page as history-enabled.
        return true;
    }

}
