/*
 * Renders the page for one team's artifacts and prepares everything that page needs.
 * protectedExecute first checks view permission on the project's tracker application folder. It
 * then lets monitor and unmonitor submissions short-circuit, and sends any request without a
 * concrete team on the teams tab to the trackers tab. For a team view it saves the list-view
 * preference and loads the team through setSelectedTeam, which also refreshes the team tree cookie
 * through updateOpenedNodesInCookie. processColumnPreferences then decides which column and sort
 * preference applies. Finally the method fills request attributes with chart data, a progress
 * cache key and display values before forwarding to the action's input.
 */
package com.jalvinex.sf.client.apps.teams;

import com.galroto.ctf.artifactsview.service.TeamArtifactsViewPreferenceService;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.chart.service.ChartService;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.artifactsview.TeamArtifactsViewPreference;
import com.galroto.ctf.common.server.team.domain.Team;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.dataobject.chart.OpenByPriorityDataPoint;
import com.galroto.ctf.dataobject.chart.OpenVsCloseDataPoint;
import com.galroto.ctf.team.service.TeamService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.ListSelectUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.MonitoringUtil;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.team.TeamUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.InvalidPathException;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action to display list of artifacts for a team
 * 
 * 
 */
public class ViewTeamAction extends AbstractAction
{
    /**
     * Executes the action
     * 
     * @param actionMapping
     *            mapping used by controller to select this action
     * @param actionForm
     *            the bean holding submitted form data
     * @param request
     *            caller request
     * @param response
     *            caller response
     * @return forward to error page or skip to forward
     * @throws com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException
     * @throws NoSuchObjectException
     */
    public ActionForward protectedExecute(final ActionMapping actionMapping,
            final ActionForm actionForm, final HttpServletRequest request,
            final HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException
    {
        // The project path serves two purposes: it locates the tracker application folder for the
        // permission check, and later becomes the projectPathForUrl attribute.
        ProjectPath projectPath = RequestUtil.getProjectPath(request);
        UserSessionKey sessionKey = getSessionKey();
        FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);
        // The permission check runs before any branch, so monitor and unmonitor submissions and
        // the trackers-tab redirect all require the same view permission.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                appFolder);

        // Monitor and unmonitor submissions act on the items selected in the list and return to
        // the submitting page's URL, without rendering the team view at all.
        if (MonitoringUtil.isSubmittedMonitor(request))
        {
            MonitoringUtil.monitorItems(request, ListSelectUtil.getSelectedItems(request));
            return findURL(ListSelectUtil.getSubmitterURL(request));
        }
        else if (MonitoringUtil.isSubmittedUnMonitor(request))
        {
            MonitoringUtil.unMonitorItems(request, ListSelectUtil.getSelectedItems(request));
            return findURL(ListSelectUtil.getSubmitterURL(request));
        }

        String teamId = request.getParameter("teamId");
        String selectedTab = request.getParameter("selectedTab");

        // Only a selected team (not the team root) on the teams tab is shown here,
        // everything else goes to the trackers tab
        if (teamId == null || teamId.equals("team-root")
                || (selectedTab != null && !"teams".equals(selectedTab)))
        {
            // For example, a teamId of "team-root", a missing teamId, or a selectedTab of
            // "trackers" all land here; a teamId of "42" with selectedTab absent or "teams"
            // continues to the team view.
            return new ActionForward("trackersTab", RequestUtil.prepareTrackersTabURI(request),
                    false, true);
        }

        // The list view is recorded as the tracker view preference, keyed by this team id.
        TrackerUtil.saveTrackerViewPreference(request, "listView", teamId);
        // Loads the team and sets its request attributes; this throws InvalidPathException when
        // the team belongs to another project, which stops the rest of the view.
        setSelectedTeam(request, response, teamId);

        // Without a selected tab, remember the teams tab for this project in the session
        if (selectedTab == null)
        {
            // The session map is keyed by project guid, so each project remembers its own selected
            // tab; it is created lazily on first use.
            Map<String, String> tabsMap = (Map<String, String>) request.getSession().getAttribute(
                    "trackersSelectedTab");
            if (tabsMap == null)
            {
                tabsMap = new HashMap<String, String>();
            }
            tabsMap.put(getProjectKey().getGuid(), "teams");
            // The attribute is set again even when the map already existed, so a newly created map
            // is actually placed in the session.
            request.getSession().setAttribute("trackersSelectedTab", tabsMap);
        }

        // Column preferences are resolved per project, using the project guid taken from the
        // request.
        processColumnPreferences(request, RequestUtil.getProjectKey(request).getGuid());

        String progressCacheKey = request.getParameter("progressGuid");
        // A fresh progress tracker starting at 0 is stored in the tracker session cache, and the
        // page receives its cache key as progressCacheKey.
        MassUpdateProgress updateProgress = new MassUpdateProgress(0, "massUpdate");
        progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request,
                updateProgress);
        request.setAttribute("progressCacheKey", progressCacheKey);

        // The localized "none" label is exposed so the page can show it for empty values.
        String noneValue = MessageUtil.renderString(request, SfMainApplication.getName(),
                "value.none");
        request.setAttribute("noneValue", noneValue);
        request.setAttribute("nobodyUserId", this.getNobodyUserId());
        request.setAttribute("projectPathForUrl", projectPath.getPathString());

        ChartService chartService = ServiceUtil.getChartService();

        // Both chart queries take the team id and the caller's session guid, so their data
        // reflects what this user is allowed to see.
        List<OpenVsCloseDataPoint> chartSummaryOpenVsClosedData = chartService.getTeamOpenVsCloseData(
                teamId, new String[] { sessionKey.getGuid() });
        request.setAttribute("chartSummaryOpenVsClosedData", chartSummaryOpenVsClosedData);

        List<OpenByPriorityDataPoint> chartSummartyOpenByPriorityData = chartService.getTeamOpenByPriorityData(
                teamId, new String[] { sessionKey.getGuid() });
        request.setAttribute("chartSummaryOpenByPrioData", chartSummartyOpenByPriorityData);

        HttpSession session = request.getSession();
        // The tracker key may be absent from the session, in which case null is passed to the
        // create-artifact preparation below.
        TrackerKey trackerKey = (TrackerKey) session.getAttribute("createInTracker");

        // update recently visited cache
        String projectKey = getProjectKey().getGuid();
        UserVaultService userVaultService = ServiceUtil.getUserVaultService();
        // Updating the recently visited list is best effort: any of the three caught exceptions is
        // swallowed so the team view still renders.
        try
        {
            userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_TEAM, teamId,
                    projectKey, new String[] { sessionKey.getGuid() });
        }
        catch (InvalidProjectException e)
        {
            // ignore this exception as this is a best
            // effort update for recently visited
        }
        catch (NoSuchObjectException e)
        {
        }
        catch (PermissionDeniedException e)
        {
        }
        TrackerUtil.prepareDataForCreateArtifactInTracker(request, sessionKey, getProjectKey(),
                trackerKey, false, false);
        // The normal result is the mapping's input forward, which renders the team page from the
        // attributes set above.
        return findInputForward(actionMapping);

    }

    /**
     * @param request
     */
    private void processColumnPreferences(HttpServletRequest request, String projectId)
    {
        // Works out the column and sort preference for the teams listing, and stores the chosen
        // one as the TEAM_COLUMNS preference.
        UserSessionKey sessionKey = getSessionKey();
        TeamArtifactsViewPreferenceService teamArtifactsViewPreferenceService = ServiceUtil.getTeamArtifactsViewPreferenceService();
        Iterable<TeamArtifactsViewPreference> elements = null;

        // The list starts empty, so the lookups below simply find nothing when fetching
        // preferences fails; columnPreferences is only set when the fetch succeeds.
        List<TeamArtifactsViewPreference> listOfPreferences = new ArrayList<TeamArtifactsViewPreference>();
        try
        {
            elements = teamArtifactsViewPreferenceService.getTeamArtifactsViewPreferencesIncludingShared(
                    projectId, new String[] { sessionKey.getGuid() });
            listOfPreferences = TeamUtil.convertTeamArtifactsViewPreferences(elements);
            request.setAttribute("columnPreferences", listOfPreferences);
        }
        catch (InvalidProjectException e)
        {
        }
        catch (NoSuchObjectException e)
        {
        }

        // Get the sort preferences
        MultiSortListPreferences.getPreferences(request, PreferenceType.LISTING, "artifactList",
                "teams");

        // Removing the folder preference resets the saved TEAM_COLUMNS preference to the planning
        // folder tree view defaults. The default columns are joined with commas, and the
        // preference is saved with no id and an empty name.
        if ("_folderPreferenceRemove".equals(this.getSubmittedValue()))
        {
            Set<String> defaultColumnList = TrackerUtil.getPlanningFolderTreeViewDefaultColumns();
            final String columns = StringUtil.listToString(new ArrayList<String>(defaultColumnList),
                    ",");
            DataListUtil.saveFolderAndSortPreferences(request, PreferenceType.TEAM_COLUMNS,
                    projectId, "teams", null, "", columns,
                    TrackerUtil.getPFTreeViewDefaultSortColumn(),
                    TrackerUtil.getPFTreeViewDefaultSortOrder());
        }
        else
        {
            TeamArtifactsViewPreference teamArtifactsViewPreference = null;

            // An explicit preference id from the request wins. It is matched against each
            // preference's surrogate id as a string, so "17" selects the preference whose
            // surrogate id is 17.
            final String teamPreferenceId = request.getParameter("teamArtifactsViewPreferenceId");
            if (teamPreferenceId != null)
            {
                try
                {
                    teamArtifactsViewPreference = (TeamArtifactsViewPreference) CollectionUtils.find(
                            listOfPreferences, new Predicate()
                            {
                                public boolean evaluate(final Object candidate)
                                {
                                    final TeamArtifactsViewPreference obj = (TeamArtifactsViewPreference) candidate;
                                    return teamPreferenceId.equals(Integer.toString(obj.getSurrogateId()));
                                }
                            });
                }
                catch (NoSuchElementException ex)
                {
                }
            }
            else
            {
                // Without an explicit id, the first preference flagged as default is used only
                // when no TEAM_COLUMNS preference is stored yet; an existing stored preference is
                // left as it is.
                FolderColumnPreferences preferences = (FolderColumnPreferences) Preferences.getPreferences(
                        request, PreferenceType.TEAM_COLUMNS, projectId, "teams");

                if (preferences == null)
                {
                    for (Iterator<?> iter = listOfPreferences.iterator(); iter.hasNext();)
                    {

                        TeamArtifactsViewPreference teamPreference = (TeamArtifactsViewPreference) iter.next();
                        if (teamPreference.isDefaultPreference())
                        {
                            teamArtifactsViewPreference = teamPreference;
                            break;
                        }
                    }
                }
            }
            // When no preference was chosen, nothing is saved and the previously stored column and
            // sort preference stays in effect.
            if (teamArtifactsViewPreference != null)
            {
                DataListUtil.saveFolderAndSortPreferences(request, PreferenceType.TEAM_COLUMNS,
                        projectId, "teams",
                        Integer.toString(teamArtifactsViewPreference.getSurrogateId()),
                        teamArtifactsViewPreference.getName(),
                        teamArtifactsViewPreference.getVisibleColumns(),
                        teamArtifactsViewPreference.getSortColumns(),
                        teamArtifactsViewPreference.getSortOrders());
            }
        }
    }

    /**
     * @param request
     * @param response
     * @param teamId
     * @throws NoSuchObjectException
     */
    private void setSelectedTeam(HttpServletRequest request, HttpServletResponse response,
            String teamId) throws NoSuchObjectException
    {
        // Loads the project's teams, picks the requested one, and puts it on the request together
        // with its owner and hierarchy.
        UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
        TeamService teamService = ServiceUtil.getTeamService();
        UserSessionKey userSessionKey = SessionManager.getUserSessionKey(request);
        Team team = null;
        String teamOwnerName = null;
        String userName = null;
        String teamOwnerId = null;
        RequestUtil.getUserData(request);
        User userData = null;

        // get the list of team data
        Iterable<Team> teamList = null;
        try
        {
            // The team list is fetched with the caller's session guid; on an invalid project or
            // denied permission, teamList stays null.
            teamList = teamService.getTeams(getProjectKey().getGuid(), new String[] { userSessionKey.getGuid() });
        }
        catch (InvalidProjectException e)
        {
        }
        catch (PermissionDeniedException e)
        {
        }

        Map<String, Team> teamDataMap = TeamUtil.convertTeamListToMap(teamList);
        // When the id is not among the project's teams, no team attributes are set and the method
        // returns quietly.
        team = teamDataMap.get(teamId);
        if (team != null)
        {
            // the team must belong to the current project
            if (!team.getProjectId().equals(getProjectKey().getGuid()))
            {
                // The rejected path carries the project path plus the request's query string, for
                // example "/projects/p1?teamId=42".
                StringBuilder path = new StringBuilder(
                        RequestUtil.getProjectPath(request).getPathString());
                path.append("?").append(RequestUtil.getQueryString(request));
                ProjectPath projectPath = new ProjectPath(path.toString());
                throw new InvalidPathException(projectPath);
            }
            int teamOwnerSurrogateId = team.getTeamOwnerSurrogateId();
            teamOwnerId = String.valueOf(teamOwnerSurrogateId);
            // A surrogate id of 0 skips the owner lookup, so TeamOwnerName and userName are set to
            // null.
            if (teamOwnerSurrogateId != 0)
            {


                // The owner is looked up by surrogate id with an empty credentials array.
                userData = userService.getUserDataBySurrogateId(teamOwnerSurrogateId,
                        new String[0]);

                teamOwnerName = userData.getFullName();
                userName = userData.getUsername();
            }
            // keep the team and its parent opened in the tree cookie
            if (!teamId.equals("team-root"))
            {
                // Both the team and its parent are recorded so the team tree shows the team
                // expanded under its parent.
                updateOpenedNodesInCookie(request, response, teamId, team.getParentTeamId());
            }

            request.setAttribute("team", team);
            request.setAttribute("TeamOwnerName", teamOwnerName);
            request.setAttribute("userName", userName);
            request.setAttribute("isLoggedIn", SessionManager.isLoggedIn(request.getSession()));
            // The title is escaped for JavaScript so it can be embedded in a script string on the
            // page.
            request.setAttribute("parentTeamName",
                    StringEscapeUtils.escapeJavaScript(team.getTitle()));
            // The hierarchy is built from the same map of teams that was used to find the selected
            // team.
            request.setAttribute("teamHierarchyList",
                    TeamUtil.loadTeamHierarchy(teamDataMap, teamId));
        }
    }

    /**
     * @param request
     * @param response
     * @param teamId
     * @param parentTeamId
     */
    private void updateOpenedNodesInCookie(HttpServletRequest request,
            HttpServletResponse response, String teamId, String parentTeamId)
    {
        ProjectKey projectKey = RequestUtil.getProjectKey(request);
        // Each project has its own tree id, and the same id keys both the cached tree and its
        // cookie.
        String treeId = "assignTeamTree_" + projectKey.getGuid();
        DynamicTree tree = (DynamicTree) CacheManager.getObject(CacheGroup.TEAM_TREE, request,
                treeId);
        // When no tree is cached for this project, the cookie is left unchanged.
        if (tree != null)
        {
            Set openedNodes = tree.getOpenedNodes();
            // Nodes already expanded in the cookie are merged into the tree's opened set before
            // the team and its parent are added.
            TreeUtil.getExpandedNodesFromCookie(request, treeId, openedNodes);
            openedNodes.add(teamId);
            // parent also should go into the cookie
            openedNodes.add(parentTeamId);

            // The cookie is rewritten from the tree's expanded nodes rather than from the set just
            // modified.
            TreeUtil.setOpenedNodesInCookie(response, treeId, tree.getExpandedNodes(),
                    TreeUtil.getCookieExpiry(86400));
        }
    }

    /**
     * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
     * @return true
     */
    protected boolean isHistoryEnabledAction()
    {
        // Marks this action as one that is recorded in navigation history.
        return true;
    }
}
