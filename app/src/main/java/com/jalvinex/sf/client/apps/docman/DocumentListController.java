/*
 * Fills the request for the document list tile in one of three modes picked from tile attributes:
 * general search results, document search results, or a folder listing. Each mode sets permission
 * maps, prepares its list through DataListUtil and sets the view flags (columns, checkboxes,
 * buttons, numCols) that the page reads. The folder mode also loads the project and folder titles,
 * builds a filter, lists the folder's documents and stores the list for navigation and clipboard
 * actions. A mode that completes attaches the session id, while an RBAC denial routes to
 * showTheViewWithNoPermissions instead.
 */
package com.jalvinex.sf.client.apps.docman;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.document.service.DocumentService;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.FilterException;
import com.jalvinex.sf.client.common.listing.FilterManager;
import com.jalvinex.sf.client.common.listing.FilterUtil;
import com.jalvinex.sf.client.util.ListNavigation;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.client.util.SessionMessages;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterableCollection;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.FolderDO;
import com.jalvinex.sf.server.services.core.ProjectDO;
import com.jalvinex.sf.server.services.docman.DocumentList;
import com.jalvinex.sf.server.services.docman.DocumentListFilter;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.DocumentFolderType;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;
import org.apache.struts.tiles.Controller;

public class DocumentListController implements Controller {

    /**
     * Used as the list name for both DataListUtil and FilterManager and as the request attribute
     * in folder mode, so these uses share one string.
     */
    public static final String DOCUMENT_LIST = "documentList";

    public static final String FORM_FILTERBOX_RESET = "Reset";

    public static final String FORM_FILTERBOX_FILTER = "Filter";

    public static final String FILTER_ANY_VALUE = "0value";

    @Override
    public void perform(ComponentContext tileContext, HttpServletRequest request, HttpServletResponse response,
            ServletContext servletContext) throws ServletException, IOException {

        try {
            // String.valueOf turns a missing attribute into "null", so Boolean.valueOf is true
            // only for text equal to "true" ignoring case. For example, Boolean.TRUE or "TRUE"
            // selects this mode, while an absent attribute or "yes" does not. searchMode is tested
            // first, so it wins when both attributes are set.
            if (tileContext != null
                    && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext.getAttribute("searchMode"))))) {
                // show the search results
                // first turn off global filtering as well as navigation buttons
                FilterManager.disableFiltering(request);

                // No service call in this mode: the results must already be on the request under
                // resultsList, and the cast requires a DocumentList.
                DocumentList documentList = (DocumentList) request.getAttribute("resultsList");
                // Runs before prepareDataList so that the list registered next already carries the
                // search-mode preparation with the searchScore column.
                DataListUtil.prepareListForSearchMode(request, documentList, "searchScore");
                DataListUtil.prepareDataList(request, "docman", DOCUMENT_LIST, documentList, "documentSearchList",
                        false); // local filter manager but no column search
                request.setAttribute("showClipboardButtons", Boolean.FALSE);
                request.setAttribute("showMonitorButton", Boolean.FALSE);
                request.setAttribute("showFolderColumn", Boolean.TRUE);
                request.setAttribute("showProjectColumn", Boolean.TRUE);
                request.setAttribute("showCheckboxes", Boolean.FALSE);
                request.setAttribute("showCreateButton", Boolean.FALSE);
                // Eight columns here, where the folder and project columns are both shown; the
                // other two modes hide both and use six.
                request.setAttribute("numCols", "8");
                request.setAttribute("showConfigureButton", Boolean.FALSE);
            }
            else if (tileContext != null
                    && Boolean.TRUE.equals(Boolean.valueOf(String.valueOf(tileContext
                            .getAttribute("documentSearchMode"))))) {
                // create new delete permission map
                AccessControl.populatePermissionMapGeneral(request, DocumentType.CATEGORY_DELETE.DELETE);

                // create new edit permission map
                AccessControl.populatePermissionMapGeneral(request, DocumentType.CATEGORY_EDIT.EDIT);

                // create new view permission map
                AccessControl.populatePermissionMapGeneral(request, DocumentType.CATEGORY_VIEW.VIEW);

                // create new create permission map
                AccessControl.populatePermissionMap(request, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);

                // show the search results
                // first turn off global filtering as well as navigation buttons
                FilterManager.disableFiltering(request);

                // Unlike folder mode, the delete, edit and view maps above come from
                // populatePermissionMapGeneral and no folder path is read. The list is the one
                // stored under documentSearchList, which is also the list name search mode passes
                // to prepareDataList.
                DocumentList documentList = (DocumentList) request.getAttribute("documentSearchList");
                DataListUtil.prepareDataList(request, "docman", DOCUMENT_LIST, documentList);
                request.setAttribute("showClipboardButtons", Boolean.FALSE);
                request.setAttribute("showMonitorButton", Boolean.TRUE);
                request.setAttribute("numCols", "6");
                request.setAttribute("showFolderColumn", Boolean.FALSE);
                request.setAttribute("showProjectColumn", Boolean.FALSE);
                request.setAttribute("showCheckboxes", Boolean.TRUE);
                request.setAttribute("showCreateButton", Boolean.FALSE);
                request.setAttribute("showConfigureButton", Boolean.TRUE);
            }
            else {
                // get document management service
                DocumentService docMan = ServiceUtil.getDocumentService();

                // get folder path
                // retrieve the folderPath from the query string
                FolderPath folderPath = RequestUtil.getFolderPath(request);

                // get folder key
                FolderKey folderId = RequestUtil.getFolderKey(request);

                // create new delete permission map
                AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_DELETE.DELETE);

                // create new edit permission map
                AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_EDIT.EDIT);

                // create new view permission map
                AccessControl.populatePermissionMap(request, DocumentType.CATEGORY_VIEW.VIEW);

                // create new create permission map
                AccessControl.populatePermissionMap(request, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);

                // set filter on list action
                request.setAttribute("filterAction", "/sf/docman/do/listDocuments");

                // Flags set here stay on the request if an RBAC denial later switches to the
                // no-permission view. That view overrides checkboxes, create and configure but not
                // the folder or project columns.
                request.setAttribute("showFolderColumn", Boolean.FALSE);
                request.setAttribute("showProjectColumn", Boolean.FALSE);
                request.setAttribute("showCheckboxes", Boolean.TRUE);
                request.setAttribute("showCreateButton", Boolean.TRUE);
                request.setAttribute("showConfigureButton", Boolean.TRUE);

                // get session key
                UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

                // get the project key from request
                ProjectKey projectId = RequestUtil.getProjectKey(request);

                ProjectDO projectData = null;

                FolderDO folderData = null;

                // One try covers both lookups, so a missing project or folder is rethrown wrapped
                // in SfSystemException. The titles below are read only after both lookups
                // returned.
                try {

                    // get the project and folder data for the title
                    projectData = getCoreService().getProjectData(projectId, new UserSessionKey[] { sessionKey });
                    folderData = getCoreService().getFolderData(folderId, new UserSessionKey[] { sessionKey });
                }
                catch (NoSuchObjectException e) {
                    throw new SfSystemException(e);
                }

                request.setAttribute("folderTitle", folderData.getTitle());
                request.setAttribute("projectTitle", projectData.getTitle());

                Filter filter = null;

                try {
                    // get filterables
                    FilterableCollection filterables = new DocumentListFilter();

                    // If the filter input is invalid, the FilterException becomes a session
                    // message and filter stays null. listDocuments then runs with a null filter
                    // instead of failing the page.
                    filter = FilterManager.getFilter(request, "docman", DOCUMENT_LIST, filterables);
                }
                catch (FilterException e) {
                    SessionMessages.addSessionMessage(request, "common", "invalid.filter.error");
                }

                DocumentList documentList = new DocumentList();

                try {
                    // get document list
                    documentList = docMan.listDocuments(folderPath, filter, new UserSessionKey[] { sessionKey });
                }
                catch (PermissionDeniedException e) {
                    // A PermissionDeniedException from the listing is wrapped in
                    // SfSystemException, whereas an RBACPermissionDeniedException reaching the
                    // outer catch yields the empty view.
                    throw new SfSystemException(e);
                }

                // set filter values
                FilterUtil.setFilterValues(request, "lastModifiedBy", "lastModifiedByFilterValues");

                AccessControl.hasFolderPermission(request, DocumentType.CATEGORY_VIEW.VIEW, folderPath);

                // store list for the display list
                DataListUtil.prepareDataList(request, "docman", DOCUMENT_LIST, documentList);

                // store list and default column for list navigation
                ListNavigation.storeListForNavigation(request, documentList, "name");

                // store document list
                request.setAttribute(DOCUMENT_LIST, documentList);

                // Boolean.valueOf gives false when createDocumentPermission is absent, so the
                // clipboard buttons appear only when that attribute holds "true" in any case.
                request.setAttribute("showClipboardButtons",
                        Boolean.valueOf((String) request.getAttribute("createDocumentPermission")));
                request.setAttribute("numCols", "6");
                request.setAttribute("showMonitorButton", Boolean.TRUE);
                // Each clipboard action is tied to the operation it needs: edit to cut, view to
                // copy, and create-document on the folder to paste.
                request.setAttribute("cutOperation", DocumentType.CATEGORY_EDIT.EDIT);
                request.setAttribute("copyOperation", DocumentType.CATEGORY_VIEW.VIEW);
                request.setAttribute("pasteOperation", DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);
                request.setAttribute("createAction", "createDocumentFolder");
                AccessControl.populatePermissionMap(request, DocumentFolderType.CATEGORY_CREATE.CREATE_DOCUMENT);
            }

            // Attach the sessionId
            String sessionId = request.getSession().getId();
            // Reached by all three modes when they complete; the no-permission helper sets the
            // same attribute itself because the exception skips this step.
            request.setAttribute("sessionId", sessionId);
        }
        catch (RBACPermissionDeniedException e) {
            // Attributes already set before the denial remain; the helper overwrites only the ones
            // it sets.
            showTheViewWithNoPermissions(request);
        }
        catch (SearchQuerySyntaxException e) {
            // A search query syntax error is not shown as a message but rethrown wrapped in
            // SfSystemException.
            throw new SfSystemException(e);
        }
    }

    /**
     * Registers an empty DocumentList in the same three places as folder mode, so the page and
     * list navigation still find a list. It then turns off create, configure, checkboxes, the
     * monitor button and the three clipboard operations.
     */
    private void showTheViewWithNoPermissions(HttpServletRequest request) {
        DocumentList documentList = new DocumentList();

        // store list for the display list
        DataListUtil.prepareDataList(request, "docman", DOCUMENT_LIST, documentList);

        // store list and default column for list navigation
        ListNavigation.storeListForNavigation(request, documentList, "name");

        // store document list
        request.setAttribute(DOCUMENT_LIST, documentList);

        request.setAttribute("numCols", "6");
        request.setAttribute("showMonitorButton", Boolean.FALSE);
        request.setAttribute("cutOperation", Boolean.FALSE);
        request.setAttribute("copyOperation", Boolean.FALSE);
        request.setAttribute("pasteOperation", Boolean.FALSE);

        // Attach the sessionId
        String sessionId = request.getSession().getId();
        request.setAttribute("sessionId", sessionId);

        request.setAttribute("showCheckboxes", Boolean.FALSE);
        request.setAttribute("showCreateButton", Boolean.FALSE);
        request.setAttribute("showConfigureButton", Boolean.FALSE);
    }

    /**
     * Looked up through ServiceUtil on each call; folder mode calls it twice, for the project and
     * for the folder.
     */
    private CoreService getCoreService() {
        return ServiceUtil.getCoreService();
    }

}
