/*
 * Handles a request to view one planning folder: it checks view permission on the project's
 * tracker application folder, then either redirects elsewhere or builds the request attributes for
 * the planning folder page. Non-planning tab requests go to the trackers tab, and the root
 * planning folder goes to the planning folders tab of the trackers list. For a real folder it
 * resolves and saves the column preference, loads the folder data, remembers the tab and list
 * view, and fills the page attributes. The sort, rank or none mode is read from the session, where
 * the sort and rank subclasses store it before delegating here.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.types.EnumPlanningFolderType;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.planning.service.PlanningFolderService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.apps.tracker.MassUpdateProgress;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.preferences.FolderColumnPreferences;
import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.struts.RequestProcessor;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.core.FolderPreferenceList;
import com.jalvinex.sf.server.services.core.FolderPreferenceRow;
import com.jalvinex.sf.server.services.planning.PlanningFolderDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningAppFolderType;
import com.jalvinex.sf.server.types.PlanningApplication;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.SfMainApplication;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.Predicate;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Base action for displaying a planning folder.
 **/
public class ViewPlanningFolderAction extends AbstractAction {

	//~ Static fields/initializers -------------------------------------------------------------------------------------

	// Session attribute names
	public static final String SESSION_DEFAULT_TRACKER_KEY = "createInTracker";
	/**
	 * Values stored in the session under SORT_OR_RANK_MODE_IN_SESSION; any value other than
	 * RANK_MODE is shown as sort mode.
	 */
	public static final String RANK_MODE = "rank";
	public static final String SORT_MODE = "sort";

	// Session attribute name to cache the sort and rank mode - Used on subsequent hits to this page.
	public static final String SORT_OR_RANK_MODE_IN_SESSION = "sortOrRankMode";
	// Request attribute name to pass the mode to JSP
	public static final String SORT_OR_RANK_MODE_IN_REQUEST = "mode";

	/**
	 * When this session attribute equals NONE_LIST_MODE, the next view uses mode "none" once;
	 * setModeInRequest then removes the attribute.
	 */
	public static final String NONE_LIST_ATTRIBUTE = "noneArtifactList";
	public static final String NONE_LIST_MODE = "none";

	private static final Logger smLogger = Logger.getLogger(ViewPlanningFolderAction.class);

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	@SuppressWarnings({"unchecked"})
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response
	) throws RBACPermissionDeniedException, NoSuchObjectException {

		// Parameters
		ProjectPath projectPath = getProjectPath();

		// ACL check
		FolderPath appFolder = TrackerApplication.getApplicationFolder(projectPath);
		// Runs before the tab redirect and root-folder handling, so those paths need tracker view
		// permission as well.
		AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, appFolder);

		String selectedTab = request.getParameter("selectedTab");
		// Any tab other than "planningFolders" is sent to the trackers tab; a missing parameter
		// continues here.
		if (selectedTab != null && !"planningFolders".equals(selectedTab)) {
			return new ActionForward("trackersTab", RequestUtil.prepareTrackersTabURI(request), false, true);
		}
		// The root planning folder is the planning application folder, which has no planning folder
		// data: the planning folders tab of the trackers page shows it, as the planning folder tree
		// links it (rootPf), with the messages of the action that led here.
		if (PlanningFolderUtil.isRootPlaningFolder(getFolderPath())) {
			// The application folder becomes the request's folder path, because the root has no
			// planning folder of its own to show.
			RequestProcessor.setFolderPath(request, appFolder);
			Map<String, String> rootPf = new HashMap<String, String>();
			rootPf.put("selectedTab", "planningFolders");
			rootPf.put("rootPf", "true");
			// Passes the incoming message key through, so messages from the previous action still
			// appear after the forward.
			rootPf.put(SessionMessages.MESSAGE_KEY_PARAM, request.getParameter(SessionMessages.MESSAGE_KEY_PARAM));
			return findForward(actionMapping, "listTrackers", rootPf);
		}

		// Put the root folder on the request
		request.setAttribute("rootFolder", appFolder);

		// Resolved against the planning application folder key, not the tracker folder key used
		// for the list view preference below.
		processColumnPreferences(request, projectPath);

		// Get planning folder data
		PlanningFolderService planningApp = ServiceUtil.getPlanningFolderService();
		ServiceUtil.getTrackerService();
		// Throws NoSuchObjectException out of the action if the folder path does not resolve.
		PlanningFolderDO planningFolderDO = planningApp.getPlanningFolderData(getFolderPath(), new UserSessionKey[] { getSessionKey() });
		PlanningFolderKey planningFolderKey = (PlanningFolderKey) getFolderKey();

		// Only a visit with no explicit tab records the planning folders tab, keyed by project
		// GUID in one session-wide map, so other projects keep their own remembered tab.
		if (selectedTab == null) {
			Map<String, String> tabsMap = (Map) request.getSession().getAttribute("trackersSelectedTab");
			if (tabsMap == null) {
				tabsMap = new HashMap<String, String>();
			}
			tabsMap.put(getProjectKey().getGuid(), "planningFolders");
			request.getSession().setAttribute("trackersSelectedTab", tabsMap);
		}

		FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[] { getSessionKey() });
		// Saves "listView" as the view preference for the tracker application folder GUID.
		TrackerUtil.saveTrackerViewPreference(request, "listView", appFolderKey.getGuid());

		String ua = request.getHeader("User-Agent");
		// A user agent containing "httpunit" sets isHttpTest, which the page receives as a Boolean
		// attribute.
		boolean isHttpTest = (ua != null && ua.indexOf("httpunit") != -1);
		request.setAttribute("isHttpTest", isHttpTest);

		return showSelectedPlanningFolder(actionMapping, request, planningFolderKey, planningFolderDO);
	}

	/**
	 * Puts the user's column preference rows on the request and decides which row, if any, becomes
	 * the saved planning column and sort preference. Removing a preference restores the tree-view
	 * default columns and sort. Otherwise an explicit folderPreferenceId wins; with none, a
	 * default row is used only when nothing is saved yet.
	 */
	private void processColumnPreferences(final HttpServletRequest request, ProjectPath projectPath) {

		// Parameters
		UserSessionKey sessionKey = getSessionKey();
		FolderPath appFolder = PlanningApplication.getApplicationFolder(projectPath);
		FolderKey appFolderKey = getCoreService().getFolderKey(appFolder, new UserSessionKey[] { sessionKey });
		TrackerService trackerApp = ServiceUtil.getTrackerService();
		FolderPreferenceList elements = trackerApp.listColumnPreferences(
				appFolderKey,
				getUserName(),
				true,
				new UserSessionKey[] { sessionKey }
		);
		request.setAttribute("columnPreferences", elements);

		if ("_folderPreferenceRemove".equals(getSubmittedValue())) {
			Set<String> defaultColumnSet = TrackerUtil.getPlanningFolderTreeViewDefaultColumns();
			// The default column set is joined with commas, for example {title, status} becomes
			// "title,status", in the set's iteration order.
			String columns = StringUtil.listToString(new ArrayList<String>(defaultColumnSet), ",");
			DataListUtil.saveFolderAndSortPreferences(
					request,
					PreferenceType.PLANNING_COLUMNS,
					appFolderKey.getGuid(),
					"planning",
					null,
					"",
					columns,
					TrackerUtil.getPFTreeViewDefaultSortColumn(),
					TrackerUtil.getPFTreeViewDefaultSortOrder()
			);
		}
		else {

			// Find default column preference
			FolderPreferenceRow prefRow = null;
			// A folderPreferenceId that matches no row leaves prefRow null, so nothing is saved
			// and the existing preference stands.
			final String folderPreferenceId = request.getParameter("folderPreferenceId");
			if (folderPreferenceId != null) {
				prefRow = (FolderPreferenceRow) CollectionUtils.find(
						elements,
						new Predicate() {

							public boolean evaluate(Object o) {
								FolderPreferenceRow currentRow = (FolderPreferenceRow) o;
								return folderPreferenceId.equals(currentRow.getId().getGuid());
							}
						}
				);
			}
			else {
				FolderColumnPreferences preferences = (FolderColumnPreferences) Preferences.getPreferences(
						request,
						PreferenceType.PLANNING_COLUMNS,
						appFolderKey.getGuid(),
						"planning"
				);
				// Existing saved preferences are left untouched; only a user with none gets the
				// first row flagged as default, and if no row is flagged nothing is saved.
				if (preferences == null) {
					Iterator iterator = elements.iterator();
					while (iterator.hasNext()) {
						FolderPreferenceRow folderPreferenceRow = (FolderPreferenceRow) iterator.next();
						if (folderPreferenceRow.getDefaultPreference()) {
							prefRow = folderPreferenceRow;
							break;
						}
					}
				}
			}
			if (prefRow != null) {
				DataListUtil.saveFolderAndSortPreferences(
						request,
						PreferenceType.PLANNING_COLUMNS,
						appFolderKey.getGuid(),
						"planning",
						prefRow.getId().getGuid(),
						prefRow.getName(),
						prefRow.getVisibleColumns(),
						prefRow.getSortColumns(),
						prefRow.getSortOrders()
				);
			}
		}
	}

	/**
	 * Fills the attributes the planning folder page needs (type, id, title, snapshot and capacity
	 * flags, admin permission, progress cache key, create-artifact data, mode), records the folder
	 * as recently visited, and returns the mapping's input forward.
	 */
	private ActionForward showSelectedPlanningFolder(
			ActionMapping actionMapping,
			HttpServletRequest request,
			PlanningFolderKey planningFolderKey,
			PlanningFolderDO planningFolderDO
	) throws NoSuchObjectException, RBACPermissionDeniedException {

		// Session key
		UserSessionKey sessionKey = getSessionKey();

		ServiceUtil.getPlanningFolderService();

		request.setAttribute(
				"planningFolderType",
				planningFolderDO.getPlanningFolderType().getValue()
		);
		request.setAttribute("planningFolderId", planningFolderDO.getId());
		request.setAttribute("planningFolderTitle", planningFolderDO.getTitle());

		final ConfigurationDO configurationDO = SfConfiguration.getConfiguration();
		// Snapshot rule: disabled everywhere by configuration; otherwise always enabled for
		// Release folders; other folders stay disabled while either date is missing or the start
		// date is still in the future. For example, a start date tomorrow disables it.
		if (configurationDO.getDisablePlanningFolderSnapshot()) {
			request.setAttribute("disablePlanningFolderSnapshot", true);
		}
		else if (EnumPlanningFolderType.Release.getName().equalsIgnoreCase(planningFolderDO.getPlanningFolderType().getValue())) {
			request.setAttribute("disablePlanningFolderSnapshot", false);
		}
		else {
			request.setAttribute("disablePlanningFolderSnapshot", planningFolderDO.getStartDate() == null ||
					planningFolderDO.getEndDate() == null || planningFolderDO.getStartDate().after(new Date()));
		}
		// The capacity chart is offered unless the folder's capacity is -1.
		request.setAttribute("enableCapacityChart", planningFolderDO.getCapacity() != -1);
		// The planning admin page is offered to those who may open it (AdminPlanningFoldersAction's check).
		request.setAttribute("hasPlanningAdminPermission", AccessControl.hasPermission(request,
				PlanningAppFolderType.CATEGORY_ADMIN.ADMIN, PlanningApplication.getApplicationFolder(getProjectPath())));

		// Progress bar
		String progressCacheKey = request.getParameter("progressGuid");
		MassUpdateProgress updateProgress = new MassUpdateProgress(0, "massUpdate");
		// A new zero-progress mass-update tracker is stored in the tracker session cache, and its
		// generated key is what the page gets.
		progressCacheKey = CacheManager.storeObject(CacheGroup.TRACKER_SESSION, request, updateProgress);
		request.setAttribute("progressCacheKey", progressCacheKey);

		// Localized "None" string
		request.setAttribute("noneValue", MessageUtil.renderString(request, SfMainApplication.getName(), "value.none"));
		request.setAttribute("nobodyUserId", getNobodyUserId());

		// projectPathForUrl
		request.setAttribute("projectPathForUrl", UiUtil.generateUrlForJavascript("", "", "", getFolderPath(), null));

		// Retrieve previously chosen default tracker to create new artifacts, if it exists
		HttpSession session = request.getSession();
		// The tracker chosen earlier for new artifacts is read from the session and may be null on
		// a first visit.
		TrackerKey trackerKey = (TrackerKey) session.getAttribute(SESSION_DEFAULT_TRACKER_KEY);
		TrackerUtil.prepareDataForCreateArtifactInTracker(request, sessionKey, getProjectKey(), trackerKey, false, false);

		// Sort or Rank mode
		setModeInRequest(request);
		
		UserVaultService userVaultService = ServiceUtil.getUserVaultService();
		
		// Only InvalidProjectException and PermissionDeniedException from the history update are
		// swallowed, so the folder page still renders when the recently-visited list cannot be
		// updated.
		try {
			userVaultService.updateRecentlyVisited(UserVaultData.RECENTLY_VISITED_PLANNING_FOLDER, planningFolderKey.getGuid(), getProjectKey().getGuid(), new String[]{getSessionKey().getGuid()});
		} catch(InvalidProjectException e) {
			//do nothing as problem occured during updating history
		}catch(PermissionDeniedException e) {
			//do nothing as problem occured during updating history
		}
		
		return findInputForward(actionMapping);
	}

	/**
	 * Two modes of viewing the planning folder are available - Rank mode and Sort mode. This method is for caching the
	 * latest mode in the session.
	 */
	protected void setModeInSession(HttpServletRequest request, String mode) {
		// The sort and rank subclasses call this before delegating to the parent, so
		// setModeInRequest in the same request already sees the new mode.
		request.getSession().setAttribute(SORT_OR_RANK_MODE_IN_SESSION, mode);
	}

	/**
	 * Chooses the page mode by priority: a pending "none" flag first, then rank, then sort as the
	 * default when the session holds nothing.
	 */
	private void setModeInRequest(HttpServletRequest request) {

		// The last used mode is in the session.
		// So is the None
		String mode;
		if (NONE_LIST_MODE.equals(request.getSession().getAttribute(NONE_LIST_ATTRIBUTE))) {
			mode = NONE_LIST_MODE;
			// The none mode is one-shot; removing the flag lets the next view fall back to the
			// stored sort or rank mode.
			request.getSession().removeAttribute(NONE_LIST_ATTRIBUTE);
		}
		else if (RANK_MODE.equals(request.getSession().getAttribute(SORT_OR_RANK_MODE_IN_SESSION))) {
			mode = RANK_MODE;
			// Check if the user has appropriate permissions
			FolderPath planningAppFolderPath = PlanningApplication.getApplicationFolder(getProjectPath());
			// In rank mode drag-and-drop is enabled only with the planning RANK permission;
			// otherwise the page is still in rank mode but read-only.
			if (AccessControl.hasPermission(request, PlanningAppFolderType.CATEGORY_ADMIN.RANK, planningAppFolderPath)) {
				request.setAttribute("enableDND", "true");
			}
			else {
				request.setAttribute("enableDND", "false");
			}
		}
		else {
			mode = SORT_MODE;
		}

		// Add the current mode to the request.
		request.setAttribute(SORT_OR_RANK_MODE_IN_REQUEST, mode);
	}

	/* (non-Javadoc)
	 * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
	 */
	@Override
	protected boolean isHistoryEnabledAction() {
		// Marks this view as an action recorded in navigation history.
		return true;
	}    
	
}
