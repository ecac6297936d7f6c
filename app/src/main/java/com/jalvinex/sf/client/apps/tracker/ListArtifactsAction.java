/*
 * Struts action that prepares the artifact list page of one tracker. It has two early exits: a
 * follow link whose key is found in the session return map, and a request for a tab other than
 * trackers. Otherwise it records the trackers tab in the session for the project. It then loads
 * the tracker data, unit name, saved filters, folder preferences and several display values into
 * request attributes. Finally it records this list as the user's last tracker view and this
 * tracker as recently visited, and forwards to "list".
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidProjectException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.uservault.domain.UserVaultData;
import com.galroto.ctf.search.service.SearchService;
import com.galroto.ctf.security.servlet.filter.XSSRequestUtil;
import com.galroto.ctf.tracker.service.TrackerService;
import com.galroto.ctf.uservault.service.UserVaultService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.DateUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchOrFilterList;
import com.jalvinex.sf.server.services.tracker.TrackerDO;
import com.jalvinex.sf.server.services.tracker.TrackerUnitDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ListArtifactsAction extends AbstractAction {

    /**
     * Returning true opts this action into the base class's XSS checking; the followUrlKey
     * parameter is also passed through XSSRequestUtil.stripXSS below.
     */
    public boolean isXSSCheckEnabled() {
        return true;
    }

    public ActionForward protectedExecute(ActionMapping actionMapping,
                                          ActionForm form, HttpServletRequest request,
                                          HttpServletResponse response)
            throws RBACPermissionDeniedException, NoSuchObjectException,
            PermissionDeniedException {
        TrackerService tracker = ServiceUtil.getTrackerService();
        UserSessionKey sessionKey = getSessionKey();
        ProjectPath projectPath = getProjectPath();
        // The folder key is later cast to TrackerKey, so this action expects the request's folder
        // to be a tracker; any other key type fails with a ClassCastException.
        FolderKey folderKey = getFolderKey();

        // Check if the link is dynamic list reference link.
        String followUrlKey = XSSRequestUtil.stripXSS(request.getParameter("followUrlKey"));
        if (!StringUtil.isEmpty(followUrlKey)) {
            Map allObjects = getSmartReturnMapFromSession(request);
            // Only a key already present in the session's return map is followed, passed on as
            // returnUrlKey; an unknown key falls through to the normal listing instead of failing.
            if (allObjects.containsKey(followUrlKey)) {
                Map<String, String> paramMap = new HashMap<String, String>();
                paramMap.put("returnUrlKey", followUrlKey);
                return findForward(actionMapping, "follow",
                        paramMap);
            }
        }

        // Redirect to another tab if requested, otherwise remember the trackers tab.
        String selectedTab = request.getParameter("selectedTab");
        // A selectedTab of "trackers" takes neither branch and leaves the session untouched. Any
        // other non-null value leaves without rendering the list, through a non-redirect forward
        // to the URI built by prepareTrackersTabURI.
        if (selectedTab != null && !"trackers".equals(selectedTab)) {
            return new ActionForward("trackersTab", RequestUtil
                    .prepareTrackersTabURI(request), false, true);
        } else if (selectedTab == null) {
            // The map lives in the session across projects, keyed by project GUID.
            // ListTrackersAction reads the same "trackersSelectedTab" entry to choose a tab when
            // no selectedTab is given, so both classes must agree on the key and the values.
            Map<String, String> tabsMap = (Map) request.getSession().getAttribute("trackersSelectedTab");
            if (tabsMap == null) {
                tabsMap = new HashMap<String, String>();
            }
            tabsMap.put(getProjectKey().getGuid(), "trackers");
            // Set back on the session even when the map came from it, so that a newly created map
            // is stored.
            request.getSession().setAttribute("trackersSelectedTab", tabsMap);
        }

        // check to see if user has rights to create an "artifact"
        boolean hasCreateArtifactPermissions = AccessControl
                .hasGeneralPermission(request,
                        TrackerType.CATEGORY_CREATE.CREATE_ARTIFACT);
        // Stored as the string "true" or "false", not as a Boolean.
        request.setAttribute("hasCreateArtifactPermissions", String
                .valueOf(hasCreateArtifactPermissions));


        // get the tracker data for this tracker, we need this because it
        // contains the custom fields information for this tracker
        TrackerDO trackerDO = tracker.getTrackerData((TrackerKey) folderKey,
                new UserSessionKey[]{sessionKey});
        request.setAttribute("trackerData", trackerDO);

        // Set the tracker icon text
        String trackerIcon = trackerDO.getIcon();
        String trackerIconText = MessageUtil.renderString(request,
                "tracker", "list.tracker.icon");
        // For an icon of "tracker_bug.png", the text between the first underscore and the first
        // dot, "bug", is appended after a space to the localized label. An icon without an
        // underscore keeps the label alone.
        if (trackerIcon != null && trackerIcon.contains("_")) {
            trackerIconText += " "
                    + trackerIcon.substring(trackerIcon.indexOf('_') + 1,
                    trackerIcon.indexOf('.'));
        }
        request.setAttribute("trackerIconText", trackerIconText);

        // tracker folder path
        FolderPath rootFolder = TrackerApplication
                .getApplicationFolder(projectPath);
        request.setAttribute("rootFolder", rootFolder);

        // save the folder preferences from the user
        TrackerFieldsUtil.setSavedFolderPreferences(request, tracker,
                sessionKey, folderKey, getFolderPath(), getUserName(),
                getSubmittedValue());

        // select the labels for the saved filters drop-down
        setSavedFilters(request, sessionKey, folderKey);

        // based on tracker's selection of points enabled
        request
                .setAttribute("pointsEnabled", !trackerDO.getPointsDisabled());

        // user id corresponding to 'Nobody - User is not set'
        request.setAttribute("nobodyUserId", getNobodyUserId());

        // path for the folder... used for display of javascript popups.
        request
                .setAttribute("projectPathForUrl", UiUtil
                        .generateUrlForJavascript("", "", "", getFolderPath(),
                                null));

        //Date Pattern based on user
        request.setAttribute("datePatternUtil", DateUtil
                .getJsDatePattern(request));

        // The raw filterId parameter is copied unchanged, or null when it is absent.
        request.setAttribute("filterId", request.getParameter("filterId"));

        // save the custom unit name in the request
        List<TrackerUnitDO> units = tracker.getUnitSystem(getProjectKey(), new UserSessionKey[] { sessionKey });
        // There is no break, so if several units share the tracker's unit GUID the last one wins;
        // when none matches, no unitName attribute is set.
        for (TrackerUnitDO u : units) {
        	if (u.getId().getGuid().equals(trackerDO.getTrackerUnitId().getGuid())) {
        		request.setAttribute ("unitName", u.getName());
        	}
        }
        
        // save in the user's preferences the last tracker list visited
        FolderPath appFolder =
                TrackerApplication.getApplicationFolder(getProjectPath());
        // The application folder is resolved to its key only to store its GUID with the "listView"
        // preference.
        FolderKey appFolderKey =
                getCoreService().getFolderKey(
                        appFolder, new UserSessionKey[]{getSessionKey()});
        TrackerUtil.saveTrackerViewPreference(request, "listView",
                appFolderKey.getGuid());
        // Read only after the folder preferences and filters above were prepared; an absent or
        // empty list adds no message.
        List missingColumns = (List) request.getAttribute("missingColumns");
        if (missingColumns != null && missingColumns.size() > 0) {
            String msg = StringUtil.join((String[]) missingColumns
                    .toArray(new String[missingColumns.size()]), ",");
            // Every occurrence of each prefix is removed from the joined list. For
            // example, "user-owner,user-qa,status" becomes "owner,qa,status".
            msg = msg.replace("user-", "");
            msg = msg.replace("multiselect-", "");
            SessionMessages.addSessionMessage(request, "tracker",
                    "error.artifact.missing.columns", msg);
        }
        
        // true if this is being called by HttpUnit test
        String ua = request.getHeader("User-Agent");
        // The match is case-sensitive, and a missing User-Agent header counts as not a test.
        boolean isHttpTest = ua != null && ua.indexOf("httpunit") != -1;
        request.setAttribute("isHttpTest", isHttpTest);
        
        // Child-to-parent map for the whole tracker, fetched by the tracker's GUID.
        request.setAttribute("parentArtifact", tracker.getChildToParentIdMap (folderKey.getGuid(), new UserSessionKey[] { sessionKey }));
        // update user's recently visited trackers
        UserVaultService userVaultService = ServiceUtil.getUserVaultService();
        // ListTrackersAction reads this RECENTLY_VISITED_TRACKER entry back with getLastVisited to
        // reopen the last tracker. The two caught exceptions are swallowed, so these failures to
        // record the visit do not stop the list from being shown.
        try {
            userVaultService.updateRecentlyVisited(
                    UserVaultData.RECENTLY_VISITED_TRACKER, folderKey.getGuid(),
                    getProjectKey().getGuid(),
                    new String[]{getSessionKey().getGuid()});
        } catch (InvalidProjectException e) {
            // Exception is silently ignored
        } catch (PermissionDeniedException e) {
            // Exception is silently ignored
        }

        return findForward(actionMapping, "list");
    }

    /**
     * Creates a value for the Saved filters selection list.
     *
     */
    private void setSavedFilters(HttpServletRequest request,
                                 UserSessionKey sessionKey, FolderKey folderKey) {
        SearchService search = ServiceUtil.getSearchService();
        ArrayList allFilters = new ArrayList();
        Map savedFiltersMap;
        try {
            // The map is keyed by folder GUID. A NoSuchObjectException is rethrown unchecked as
            // SfSystemException, so callers need not declare it.
            savedFiltersMap = search.getSearchOrFilterListMap(folderKey,
                    "filter", false, new UserSessionKey[]{sessionKey});
        } catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        // When the folder has no entry, the attribute is still set to an empty list, so the page
        // always receives a list.
        if (savedFiltersMap.get(folderKey.getGuid()) != null) {
            allFilters.addAll((SearchOrFilterList) savedFiltersMap.get(folderKey
                    .getGuid()));
        }

        request.setAttribute("savedFilterListValues", allFilters);
    }

    protected boolean isHistoryEnabledAction() {
        return true;
    }

}
