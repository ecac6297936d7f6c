/*
 * Struts action behind a project's trackers landing page. It prepares the project's tracker
 * summary list with filtering disabled, sets admin flags for trackers and planning folders, and
 * records the list view as the user's last tracker view. It then picks a tab from the selectedTab
 * parameter or from the per-project choice ListArtifactsAction keeps in the session. From the user
 * vault it may redirect to the last visited planning folder, team or tracker. When none of these
 * redirects applies, including when a lookup throws one of the caught exceptions, it forwards to
 * "listTrackers".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerSummaryList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListTrackersAction extends AbstractAction {


	/**
	 * Request name under which the tracker summary list is prepared for the page's data list.
	 */
	public static final String TRACKER_SUMMARY_LIST = "trackerSummaryList";
	
	/** {@inheritDoc} */
	public ActionForward protectedExecute(ActionMapping actionMapping,
			ActionForm actionForm, HttpServletRequest request,
			HttpServletResponse response) throws RBACPermissionDeniedException,
			NoSuchObjectException, PermissionDeniedException {
		
		String selectedTab = null;
		TrackerService tracker = ServiceUtil.getTrackerService();
		// The full summary list is loaded and prepared before the tab decision, whether or not the
		// request ends in a redirect.
		TrackerSummaryList trackerSummaryList = tracker.listTrackerSummary(getProjectKey(), new UserSessionKey[] { getSessionKey()});
		DataListUtil.prepareDataList(request, "tracker", TRACKER_SUMMARY_LIST, (DataList) trackerSummaryList);

		// disable filtering on the list of trackers.
		FilterManager.disableFiltering(request);
		// The trackers admin page is offered to those who may open it (AdminTrackersAction's check).
		request.setAttribute("hasTrackerAdminPermissions", AccessControl.hasGeneralPermissionIgnoringLicense(request,
				TrackerType.CATEGORY_ADMIN.ADMIN, getProjectPath())
				|| AccessControl.hasGeneralPermissionIgnoringLicense(request, TrackerType.CATEGORY_DELETE.DELETE, getProjectPath()));
		// The planning folders' summary offers the create form of a top-level planning folder to those who may create one
		// (CreatePlanningFolderAction's check).
		request.setAttribute("hasPlanningAdminPermission", AccessControl.hasPermission(request,
				PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, PlanningApplication.getApplicationFolder(getProjectPath())));

		// save in the user's preferences the last tracker view visited
		FolderPath appFolder 
			= TrackerApplication.getApplicationFolder(getProjectPath());
		// Resolves the tracker application folder's GUID so that this view is stored as the last
		// tracker view, the same preference ListArtifactsAction writes.
		FolderKey appFolderKey 
			= getCoreService().getFolderKey(appFolder, new UserSessionKey[]{getSessionKey()});
		TrackerUtil.saveTrackerViewPreference(request, "listView", appFolderKey.getGuid());
		
		// Consult the user preferences to see which tab should be
        // selected.
        selectedTab = request.getParameter("selectedTab");
        // Without a selectedTab parameter, the tab remembered for this project is used. No map
        // gives an empty string, and a map without this project's GUID gives null.
        if (selectedTab == null) {
            Map<String,String> tabsMap = (Map) request.getSession().getAttribute("trackersSelectedTab");
            selectedTab = (tabsMap != null ? tabsMap.get(getProjectKey().getGuid()) : "");
        }

        return redirectToSelectedTab(actionMapping, request, selectedTab);
	}

	@Override
	/** {@inheritDoc} */
	protected boolean isHistoryEnabledAction() {
		return true;
	}

    private ActionForward redirectToSelectedTab(
            ActionMapping actionMapping, HttpServletRequest request,
            String selectedTab) {
        // An empty tab value defaults to trackers, so the method then tries to reopen the last
        // visited tracker.
        if (StringUtil.isEmpty(selectedTab)) {
            selectedTab = "trackers";
        }

        String rootTracker = request.getParameter("rootTracker");
        String rootPf = request.getParameter("rootPf");
        String rootTeam = request.getParameter("teamId");

        // At most one flag can be true, since each tests a different tab name. The root parameters
        // ("true" for rootPf and rootTracker, "team-root" for teamId) ask for the tab's top level
        // and turn off the jump to the last visited item.
        boolean redirectToPf = "planningFolders".equals(selectedTab) &&
                !"true".equals(rootPf);
        boolean redirectToTeam = "teams".equals(selectedTab) &&
                !"team-root".equals(rootTeam);
        boolean redirectToTracker = "trackers".equals(selectedTab) &&
                !"true".equals(rootTracker);

        UserSessionKey sessionKey = getSessionKey();

        try {
            if (redirectToPf) {
                UserVaultService userVaultService = ServiceUtil
                        .getUserVaultService();
                PlanningFolderService planningService = ServiceUtil
                        .getPlanningFolderService();

                // The last visited planning folder for this project and user comes from the user
                // vault. An empty id falls through to the "listTrackers" forward.
                String planningFolderId = userVaultService.getLastVisited(
                        UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER,
                        getProjectKey().getGuid(),
                        new String[] { sessionKey.getGuid() });
                if (!StringUtil.isEmpty(planningFolderId)) {
                    PlanningFolderKey planningKey =
                            new PlanningFolderKey(planningFolderId);
                    PlanningFolderDO planningDO = planningService
                            .getPlanningFolderData(
                                    planningKey, new UserSessionKey[] { sessionKey });

                    String folderPath = planningDO.getPath()
                            .getFolderPathString();

                    String planningFolderPath = "/planning/do/viewPlanningFolder/" +
                            getProjectPath().getProjectPathString() + "/" +
                            folderPath;

                    // The third argument true makes this a browser redirect, unlike the
                    // non-redirect forward ListArtifactsAction builds for other tabs.
                    return new ActionForward("planningFolder",
                            planningFolderPath, true, true);

                }
            } else if (redirectToTeam) {
                UserVaultService userVaultService = ServiceUtil
                        .getUserVaultService();

                String recentTeamId = userVaultService.getLastVisited(
                        UserVaultData.RECENTLY_VISITED_TEAM,
                        getProjectKey().getGuid(),
                        new String[] { sessionKey.getGuid() });

                if (!StringUtil.isEmpty(recentTeamId)) {
                    // The team id is passed as a query parameter, not as a path segment as in the
                    // other two targets.
                    String teamAction = "/teams/do/viewTeam/" +
                            getProjectPath().getProjectPathString() +
                            "?teamId=" + recentTeamId;

                    return new ActionForward("teams", teamAction, true, true);
                }
            } else if (redirectToTracker) {
                UserVaultService userVaultService = ServiceUtil
                        .getUserVaultService();

                String recentTrackerId =
                        userVaultService.getLastVisited(
                                UserVaultData.RECENTLY_VISITED_TRACKER,
                                getProjectKey().getGuid(),
                                new String[] { sessionKey.getGuid() });

                if (!StringUtil.isEmpty(recentTrackerId)) {
                    TrackerKey trackerKey =
                            new TrackerKey(recentTrackerId);

                    // Checked before the tracker is loaded. If the user may no longer view the
                    // last visited tracker, a caught permission exception below sends them to the
                    // trackers list instead.
                    getAccessControlService().checkPermission(
                            getProjectPath(), TrackerType.CATEGORY_VIEW.VIEW,
                            trackerKey,
                            new UserSessionKey[] { sessionKey });

                    TrackerDO trackerDO = ServiceUtil.getTrackerService()
                            .getTrackerData(
                                    trackerKey, new UserSessionKey[] { sessionKey });

                    // Built from the tracker's current folder path, so a tracker found by its key
                    // opens at its present location.
                    String trackerAction = "/tracker/do/listArtifacts/" +
                            getProjectPath().getProjectPathString() + "/" +
                            trackerDO.getPath().getFolderPathString();

                    return new ActionForward("tracker", trackerAction, true,
                            true);
                }
            }
        } catch (InvalidProjectException e) {
            // Exceptions are silently ignored; falls back to the trackers list
        } catch (NoSuchObjectException e) {
            
        } catch (PermissionDeniedException e) {
            
        } catch (RBACPermissionDeniedException e) {
            
        }

        // Reached when no redirect applies: an empty last-visited id, a root parameter, a tab
        // other than the three, or a caught NoSuchObjectException, InvalidProjectException or
        // permission exception.
        return actionMapping.findForward("listTrackers");
    }

    /**
     * The page shows the project's trackers, whatever the URL names after the project (the project, the tracker or
     * the planning application folder), so it answers as its mapping's type.
     */
    @Override
    protected ObjectType getRequestedObjectType() {
        return TrackerAppFolderType.getType();
    }
}
