package com.jalvinex.sf.client.apps.page;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDetailList;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for searches available for a Tracker component.
 */
public class TrackerComponentSearchListAction extends AbstractAction {
    /**
     * Put the list of shared searches into the request.
     */
    @Override
    public ActionForward protectedExecute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws NoSuchObjectException, RBACPermissionDeniedException {
        // The searches are the project's tracker searches, so they need the tracker view permission.
        AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                TrackerApplication.getApplicationFolder(getProjectPath()));
        // Add the shared saved searches.
        SearchOrFilterDetailList sharedSavedSearchList = listSearches("public_search");
        // The view reads the list under this attribute name.
        request.setAttribute("sharedSearchList", sharedSavedSearchList);

        // Set header title.
        request.setAttribute("headerTitle", MessageUtil.renderString(request, "page", "tracker_component_search_list.list.title"));

        return findInputForward(mapping);
    }

    /**
     * This method returns the searches of the given type in the project's tracker application folder.
     *
     * @param searchType the type of searches to list.
     * @return SearchOrFilterDetailList the list of searches.
     */
    private SearchOrFilterDetailList listSearches(String searchType) {
        // Searches come from the project's tracker application folder as a whole, not from one
        // tracker.
        SearchService search = ServiceUtil.getSearchService();
        UserSessionKey sessionKey = getSessionKey();
        FolderPath appFolderPath = TrackerApplication.getApplicationFolder(getProjectPath());
        FolderKey trackerAppFolderId = getCoreService().getFolderKey(appFolderPath, new UserSessionKey[] { sessionKey });
        try {
            // A missing folder is raised as the unchecked SfSystemException rather than passed to
            // the caller as NoSuchObjectException.
            return search.getSearchOrFilterDetailList(trackerAppFolderId, searchType, false, new UserSessionKey[] { sessionKey });
        } catch (NoSuchObjectException e) {
           throw new SfSystemException(e);
        }
    }
}
