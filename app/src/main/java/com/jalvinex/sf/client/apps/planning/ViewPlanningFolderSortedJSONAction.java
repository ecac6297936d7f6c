/*
 * Serves one page of a planning folder's sorted artifact list as JSON. The first request (no key,
 * or a key whose cache entry is gone) queries the artifacts under the planning folder tree and
 * drops open ones for the "close" view. It then sorts them, with the cached planning tree's node
 * order used for the planning folder column, pages them by the user's batch size, and stores the
 * resulting ListInfo in the tracker cache under a generated key. Later requests that carry that
 * key skip the query and take the page named by _pagenum from the cached ListInfo. Both paths work
 * out whether another page exists and render the page into the "json" request attribute.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.apps.tracker.ArtifactJSONRenderer;
import com.jalvinex.sf.client.apps.tracker.TrackerUtil;
import com.jalvinex.sf.client.common.access.AccessControl;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.struts.AbstractAction;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.DynamicTree;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.client.util.PlanningFolderUtil;
import com.jalvinex.sf.client.util.TreeUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerAppFolderType;
import com.jalvinex.sf.server.types.TrackerApplication;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Renders one page of the sorted artifact list of a planning folder tree view
 * as JSON. The prepared list is cached so that later pages can be served from
 * the cache using the treeDataListKey request parameter.
 * 
 */
public class ViewPlanningFolderSortedJSONAction extends AbstractAction {

    /**
     * List name passed to DataListUtil.prepareDataList; the prepared ListInfo is read back
     * afterwards from the "artifactListInfo" request attribute.
     */
    public static final String ARTIFACT_LIST = "artifactList";

    protected boolean isHistoryEnabledAction() {
        return true;
    }

    public ActionForward protectedExecute(
        ActionMapping actionMapping,
        ActionForm actionForm,
        HttpServletRequest request,
        HttpServletResponse response)
        throws RBACPermissionDeniedException, NoSuchObjectException,
        PermissionDeniedException {

        try {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = getSessionKey();
            ProjectPath projectPath = getProjectPath();
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            PlanningFolderKey planningFolderKey = (PlanningFolderKey)RequestUtil.getFolderKey(request);
            String planningFolderTreeId = PlanningFolderUtil.getPlanningAppFolderKey(sessionKey, projectPath).getGuid();
            // Runs before the cache lookup, so serving a page from a cached ListInfo also needs
            // VIEW permission on the tracker application folder.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW, trackerAppFolder);
            ArtifactDetailList<ArtifactDetailRow> artifactList = null;
            // Read on every request, including cached paging, because the renderer always needs
            // the column list.
            List<String> selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(request, sessionKey, projectPath);
            String treeDataListKey = request.getParameter("treeDataListKey");
            ListInfo listInfo = null;
            // Whether the key is missing or its cache entry has expired, listInfo stays null and
            // the full query below is run.
            if(!StringUtil.isEmpty(treeDataListKey)) {
               // get the stored ListInfo corrresponding to the treeDataListKey
                listInfo = (ListInfo)CacheManager.getObject(CacheGroup.TRACKER, request, treeDataListKey);
            }
            ArtifactDetailList paginatedList = null;
            if(listInfo == null) {
                // returns the value 'all','open','close' showing the
                // user Selected option
                String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());
                // "all" and "close" both query closed artifacts, and "close" then removes the open
                // ones below. Any other value, such as "open", leaves closed artifacts out of the
                // query.
                boolean includeClosedArtifacts = ("all".equals(viewType) || "close".equals(viewType)) ? true : false;

                // calling the service
                Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);

                artifactList = trackerApp.listArtifactsInPlanningFolderTreeView(planningFolderKey,
                    columnsSet,
                    false, includeClosedArtifacts, new UserSessionKey[] {
                    sessionKey});

                if("close".equals(viewType)) {
                    ArtifactListUtil.purgeOpenArtifacts(artifactList);
                }
                // get the tree from cache, rebuilt on a miss, and use its node sequence to sort by planning folder
                DynamicTree tree = (DynamicTree)CacheManager.getObject(CacheGroup.PLANNING_TREE, request, planningFolderTreeId);
                // A cache miss rebuilds the planning tree so the comparator below always has a
                // node sequence.
                if(tree == null)
                    tree = TreeUtil.rebuildTree("planning", planningFolderTreeId, request, sessionKey, projectPath, false, true);
                // Maps the planningFolderTitle column to a comparator class name plus the tree's
                // node sequence, so sorting on that column follows the order of folders in the
                // tree.
                Map specialComparators = new HashMap();
                specialComparators.put("planningFolderTitle", new Object[] {
                    "com.jalvinex.sf.common.util.PlanningFolderComparator", tree.getTreeNodeSequence()});

                MultiSortListPreferences listPreferences = DataListUtil.getListPreferences(
                    request, "planning", DataListUtil
                        .getDefaultSortColumnName(artifactList), "application");

                // Turns paging on with the user's batch size as page size and saves these
                // preferences before the list is prepared.
                int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(request, sessionKey);
                listPreferences.setPagingSupported(true);
                listPreferences.setPageSize(batchSize);
                listPreferences.saveUserPreferences(request);
                DataListUtil.prepareDataList(request, "planning",
                    ARTIFACT_LIST,
                    artifactList,
                    specialComparators,
                    columnsSet);

                // prepareDataList leaves the sorted, paged ListInfo in this request attribute.
                listInfo = (ListInfo)request.getAttribute("artifactListInfo");
                // Generating the unique cache key to store the ListInfo corresponding to it.
                treeDataListKey = CacheManager.storeObject(CacheGroup.TRACKER, request, listInfo);
                request.setAttribute("treeDataListKey", treeDataListKey);
                // A freshly prepared list yields its current page, normally the first.
                paginatedList = (ArtifactDetailList)listInfo.getPageList();
            } else {
                String pageNumberStr = request.getParameter("_pagenum");
                // A missing or non-numeric _pagenum falls back to page 1. For example "abc" gives
                // 1 and "3" gives 3. Checking the range is left to ListInfo.getPage.
                int pageNumber = 1; // the default
                if(!StringUtil.isEmpty(pageNumberStr)) {
                    // Converting the input for the page number from request
                    // to integer form a String form.
                    try {
                        pageNumber = Integer.parseInt(pageNumberStr);
                    }
                    catch(NumberFormatException e) {
                        // So it continues from the defaul page Number
                    }
                }
                paginatedList = (ArtifactDetailList)listInfo.getPage(pageNumber);
            }
            boolean hasNextPage = false;
            // Taken from ListInfo rather than from the parsed parameter, so it matches the page
            // ListInfo actually returned.
            int pageNumber = listInfo.getPageNumber();
            // For example, page 2 of 3 sets hasNextPage, while page 3 of 3 leaves it false.
            if(pageNumber < listInfo.getPageCount()) {
                hasNextPage = true;
            }

            int unitTrackerMultiplier = TrackerUtil.getTrackerUnitMultiplierForPlanningFolder(getSessionKey(),
                planningFolderKey);
            // The page number and the hasNextPage flag go into the JSON so the client can ask for
            // the following page.
            JSONObject json = ArtifactJSONRenderer.renderArtifactList(getSessionKey(), getProjectKey(),
                paginatedList, selectedColumns, request, request.getParameter("fromUrlKey"), getFolderPath(), null, "",
                false, "selectArtifactsForm",
                pageNumber, hasNextPage, false, unitTrackerMultiplier);
            request.setAttribute("json", json.toJSONString());
            return findForward(actionMapping, "json");
        } catch(SearchQuerySyntaxException e) {
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
    }
}
