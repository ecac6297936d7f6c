/*
 * Saves a tracker search as a named saved search, either by creating a new one or by updating an
 * existing one. Every request first resolves a request id and a title for the search context, and
 * publishes both as request attributes. The title is a localized cross-tracker label when the
 * current folder is the project's tracker application folder, and the folder's own title
 * otherwise. Only a submitted request checks view permission, reads the search criteria stored in
 * the session under the request id, and calls the search service. The outcome goes to the
 * "create", "overwrite" or "success" forward, and the name, id, type and request id come from
 * SaveSearchOrFilterForm.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.search.service.SearchService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.UiUtil;
import com.jalvinex.sf.common.util.MessageUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.search.InvalidSearchOrFilterFieldValueMapException;
import com.jalvinex.sf.server.services.search.SearchOrFilterAlreadyExistsException;
import com.jalvinex.sf.server.services.search.SearchOrFilterDO;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.SearchOrFilterFieldMap;
import com.jalvinex.sf.server.types.SearchOrFilterKey;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.TrackerType;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.action.ActionMessage;

public class SaveSearchAction extends AbstractAction {

    @Override
    public ActionForward protectedExecute(ActionMapping actionMapping, ActionForm actionForm,
            HttpServletRequest request, HttpServletResponse response) {

        FolderKey folderId = getFolderKey();
        SaveSearchOrFilterForm form = (SaveSearchOrFilterForm)actionForm;
        ActionErrors errors = new ActionErrors();

        SearchService search = ServiceUtil.getSearchService();

        String submittedValue = getSubmittedValue();

        String searchType = form.getType();
        // Any type other than the exact string "public_search", null included, falls back to
        // "search", so only those two values reach the service; for example "PUBLIC_SEARCH"
        // becomes "search".
        if (null == searchType || !"public_search".equals(searchType)) {
            searchType = "search";
        }

        String requestId;
        // A non-empty requestId parameter takes precedence over the form field. The chosen id is
        // echoed to the request so the next view can post it back, and it is also the key into the
        // session map of search criteria read on submit.
        if (!StringUtil.isEmpty(request.getParameter("requestId"))) {
            requestId = request.getParameter("requestId");
        }
        else {
            requestId = form.getRequestId();
        }

        request.setAttribute("requestId", requestId);

        // determine if tracker_app-level
        FolderPath folderPath = getFolderPath();
        FolderPath appFolderPath = TrackerApplication.getApplicationFolder(folderPath.getProjectPath());

        String folderTitle = null;

        // When the current folder is the application folder itself, the search spans trackers, so
        // a localized cross-tracker label is used in place of a folder title.
        if (appFolderPath.equals(folderPath)) {
            folderTitle = MessageUtil.renderString(request, "tracker", "search.tracker.crosstrackers");
        }
        else {
            try {
                // A missing folder is wrapped as an unchecked system error instead of being
                // reported to the user.
                FolderDO folderDO = getCoreService().getFolderData(getFolderKey(), new UserSessionKey[]{getSessionKey()});
                folderTitle = folderDO.getTitle();
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }
        }

        request.setAttribute("searchContext", folderTitle);

        // Without a submit, the action only shows the create form, with requestId and
        // searchContext already set above.
        if (isSubmitted()) {
            // check whether folder is tracker (or tracker_app) and user has permission
            try {
                // first try tracker_app
                if (folderPath.equals(appFolderPath)) {
                    // The permission category depends on the folder level: tracker-application
                    // view at app level, tracker view otherwise. The trackerAppLevel flag is set
                    // only in the app-level branch, and only after the check passes.
                    AccessControl.checkPermission(request,

                            TrackerAppFolderType.CATEGORY_VIEW.VIEW, folderPath);
                    request.setAttribute("trackerAppLevel", true);
                }
                else {
                    AccessControl.checkPermission(request, TrackerType.CATEGORY_VIEW.VIEW, folderPath);
                }
            }
            catch (RBACPermissionDeniedException e) {
                // On denied permission nothing is saved. A URL back to the tracker search page for
                // the current path is published as parentURL, and the success forward is used
                // instead of showing an error.
                String sessionExpiredURL = UiUtil.generateUrl(request.getContextPath(), "/tracker", "/do/searchTracker", RequestUtil.getRequestPath(request), null);
                request.setAttribute("parentURL", sessionExpiredURL);
                return findForward(actionMapping, "success");
            }

            SearchOrFilterDO searchOrFilterDO = null;
            String searchName = form.getSearchOrFilterName().trim();

            // getFieldValuesMap returns null when the session holds no map or no entry for this
            // request id, and that null is passed unchanged to the service.
            Map searchFieldValuesMap = (Map)request.getSession().getAttribute("searchFieldValueMap");

            SearchOrFilterFieldMap fieldValuesMap = getFieldValuesMap(searchFieldValuesMap, requestId);
            // The submit button's value picks the path: "Update" rewrites an existing search by
            // its id, and any other value creates a new one.
            if (submittedValue.equals("Update")) {
                String searchOrFilterId = form.getSearchOrFilterId();
                // An update needs the id of the search it rewrites; without that id the request
                // fails with a system error.
                if (searchOrFilterId == null) {
                    throw new SfSystemException("searchOrFilterId should not be null");
                }
                try {
                    searchOrFilterDO =
                        search.updateSearchOrFilter(new SearchOrFilterKey(searchOrFilterId),
                                searchName, fieldValuesMap, new UserSessionKey[]{getSessionKey()});
                    request.setAttribute("selectedSearchId", searchOrFilterDO.getId());
                    request.setAttribute("searchName", searchName);
                    request.setAttribute("action", "update");
                }
                catch (NoSuchObjectException ne) {
                    throw new SfSystemException(ne);
                }
                catch (InvalidSearchOrFilterFieldValueMapException ie) {
                    throw new SfSystemException(ie);
                }
            }
            else {
                // searchName is set before validation so the create view can redisplay the trimmed
                // name if it is rejected.
                request.setAttribute("searchName", searchName);

                // Because the name was trimmed, a name made only of spaces counts as empty here
                // and returns to the create view with an error on the searchOrFilterName field.
                if (StringUtil.isEmpty(searchName)) {
                    errors.add("searchOrFilterName", new ActionMessage("error.save.search.empty_search_name"));
                    saveErrors(request, errors);

                    form.setSearchOrFilterName(searchName);
                    return findForward(actionMapping, "create");
                }

                try {
                    searchOrFilterDO =
                        search.createSearchOrFilter(
                                folderId,
                                searchName,
                                searchType,
                                fieldValuesMap,
                                new UserSessionKey[]{getSessionKey()});

                    request.setAttribute("action", "save");
                    request.setAttribute("selectedSearchId", searchOrFilterDO.getId());
                }
                catch (InvalidSearchOrFilterFieldValueMapException ie) {
                    throw new SfSystemException(ie);
                }
                catch (SearchOrFilterAlreadyExistsException e) {
                    request.setAttribute("searchOrFilterId", e.getSearchOrFilterId());
                    request.setAttribute("searchOrFilterName", StringEscapeUtils.escapeJavaScript(searchName));
                    form.setType(searchType);
                    return findForward(actionMapping, "overwrite");
                }
            }

            try {
                // Both branches reach this point with searchOrFilterDO set. The folder that owns
                // the saved search is looked up by its folder id to fill the originalFolder
                // attribute shown on success.
                FolderDO folderDO = getCoreService().getFolderData(searchOrFilterDO.getFolderId(), new UserSessionKey[]{getSessionKey()});
                request.setAttribute("originalFolder", folderDO.getTitle());
            }
            catch (NoSuchObjectException e) {
                throw new SfSystemException(e);
            }

            return findForward(actionMapping, "success");
        }
        else {

            return findForward(actionMapping, "create");
        }
    }

    /**
     * Returns the criteria stored under requestId, or null when the session holds no map at all or
     * has no entry for that id.
     */
    private SearchOrFilterFieldMap getFieldValuesMap(Map searchFieldValuesMap, String requestId) {
        SearchOrFilterFieldMap result;
        if (searchFieldValuesMap == null) {
            result = null;
        }
        else {
            result = (SearchOrFilterFieldMap)searchFieldValuesMap.get(requestId);
        }
        return result;
    }
}
