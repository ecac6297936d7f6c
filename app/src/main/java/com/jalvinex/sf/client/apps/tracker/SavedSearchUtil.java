/*
 * Fills the request with the two saved search lists shown on a tracker page: the user's own
 * searches (type "search") and shared ones (type "public_search"). The session flags
 * showAllMyValue and showAllSharedValue widen each list beyond the current folder. Each list gets
 * unpaged listing preferences and a comparator for its folder title column. Finally the session
 * records whether the user is a tracker admin, and the current folder's id is published.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailList;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

public class SavedSearchUtil {

    public static void setSearchesListInRequest(UserSessionKey sessionKey, HttpServletRequest request,
            FolderKey folderId) {
        // Both lists default to the current folder only. A session value of exactly "on" widens
        // one list and is copied to the request so the view can show the toggle's state.
        boolean showCurrentFolderOnlyForMySavedSearch = true;
        boolean showCurrentFolderOnlyForSharedSearch = true;
        if ("on".equals(request.getSession().getAttribute("showAllMyValue"))) {
            request.setAttribute("showAllMyValue", "on");
            showCurrentFolderOnlyForMySavedSearch = false;
        }
        if ("on".equals(request.getSession().getAttribute("showAllSharedValue"))) {
            request.setAttribute("showAllSharedValue", "on");
            showCurrentFolderOnlyForSharedSearch = false;
        }

        SearchOrFilterDetailList list = listSearches(sessionKey, folderId, "search", showCurrentFolderOnlyForMySavedSearch);
        request.setAttribute("mySavedSearchList", list);
        // Listing preferences for both lists share the "search" key but are stored under each
        // list's own name. Paging is turned off so each list is shown in full.
        MultiSortListPreferences lp = DataListUtil.getListPreferences(request, "search", DataListUtil.getDefaultSortColumnName((DataList)list), "mySavedSearchList");
        lp.setPagingSupported(false);
        // The folderTitle column is sorted by a comparator named by its class name and given the
        // localized cross-tracker label as its argument; the same map serves both lists.
        Map comparatorMap = new HashMap();
        comparatorMap.put("folderTitle", new Object[] {"com.jalvinex.sf.server.services.tracker.TrackerTitleSavedSearchComparator",
                   new String[] { MessageUtil.renderString(request, TrackerApplication.getName(),"search.tracker.crosstrackers") }});
        DataListUtil.prepareDataList(request, "search", "mySavedSearchList", (DataList)list, comparatorMap);

        list = listSearches(sessionKey, folderId, "public_search", showCurrentFolderOnlyForSharedSearch);
        request.setAttribute("sharedSearchList", list);
        request.setAttribute("showSearchesButtons", Boolean.TRUE);
        lp = DataListUtil.getListPreferences(request, "search", DataListUtil.getDefaultSortColumnName((DataList)list), "sharedSearchList");
        lp.setPagingSupported(false);
        DataListUtil.prepareDataList(request, "search", "sharedSearchList", (DataList)list, comparatorMap);

        // set a session level attribute indicating whether this user is a tracker admin
        UserDO currentUser = SessionManager.getUserData(SfActionServlet.getRequest());
        // Admin status is recomputed on every call and stored in the session, and superusers count
        // as tracker admins regardless of permissions. Without user data the session attribute is
        // left unchanged.
        if (currentUser != null) {
            // Only superusers and tracker admins should get tracker admin privileges
            boolean trackerAdmin = currentUser.getIsSuperUser() || AccessControl.hasGeneralPermission(request, TrackerType.CATEGORY_ADMIN.ADMIN);
            request.getSession().setAttribute("isTrackerAdmin", trackerAdmin);
        }


        request.setAttribute("currentFolderId", folderId.getGuid());        
    }

    /**
     * Wraps a missing folder in an unchecked system error so callers need not handle it.
     */
    private static SearchOrFilterDetailList listSearches(UserSessionKey sessionKey, FolderKey folderId, String searchType, boolean showCurrentFolderOnly) {
        SearchService search = ServiceUtil.getSearchService();
        SearchOrFilterDetailList list;
        try {
            list = search.getSearchOrFilterDetailList(folderId, searchType, showCurrentFolderOnly, new UserSessionKey[]{sessionKey});
        }
        catch (NoSuchObjectException e) {
            throw new SfSystemException(e);
        }
        return list;
    }
}
