/*
 * Returns one page of a team's artifact listing as JSON, used when the listing is re-sorted or
 * paged. On a first request without a usable cached list, it queries the team's artifacts, applies
 * the saved sort preferences with paging, caches the resulting list info in the tracker cache, and
 * exposes its key as treeDataListKey. Later requests that send that key reuse the cached list and
 * only choose the page given by _pagenum. Both paths then render the page through
 * ArtifactJSONRenderer into the "json" request attribute and go to the "json" forward.
 */
package com.jalvinex.sf.client.apps.teams;

import com.galroto.ctf.base.SfSystemException;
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
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.FolderPath;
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
 * Action that handles a resorting request in the tracking listing page.
 */
public class ViewTeamSortedJSONAction extends AbstractAction
{
    /** Data listing result identifier */
    public static final String ARTIFACT_LIST = "artifactList";

    /**
     * Performs a resort on a team artifact listing and renders the requested page as JSON.
     * 
     * @return An ActionForward to continue processing the submitted request
     */
    public ActionForward protectedExecute(final ActionMapping actionMapping,
            final ActionForm actionForm, final HttpServletRequest request,
            final HttpServletResponse response) throws RBACPermissionDeniedException,
            NoSuchObjectException
    {
        try
        {
            TrackerService trackerApp = ServiceUtil.getTrackerService();
            UserSessionKey sessionKey = this.getSessionKey();
            ProjectPath projectPath = this.getProjectPath();
            String teamId = request.getParameter("teamId");
            // Ensure view artifacts capability
            FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
            // The check sits inside the try block, so a permission denial here is turned into an
            // SfSystemException by the catch below.
            AccessControl.checkPermission(request, TrackerAppFolderType.CATEGORY_VIEW.VIEW,
                    trackerAppFolder);
            ArtifactDetailList<ArtifactDetailRow> artifactList = null;
            // Choose columns from the user preferences
            List<String> selectedColumns = TrackerUtil.getTeamViewColumns(request, sessionKey,
                    RequestUtil.getProjectKey(request).getGuid());
            // The key returned by an earlier response lets paging reuse the already sorted list
            // instead of querying again.
            String treeDataListKey = request.getParameter("treeDataListKey");
            ListInfo listInfo = null;
            if (!StringUtil.isEmpty(treeDataListKey))
            {
                // An unknown or expired key also yields null, which triggers a fresh query.
                listInfo = (ListInfo) CacheManager.getObject(CacheGroup.TRACKER, request,
                        treeDataListKey);
            }
            ArtifactDetailList paginatedList = null;
            if (listInfo == null)
            {
                Filter filter = null;
                // Choose columns to query with which is a superset of
                // the real columns to display
                Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);
                String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(
                        request, teamId);
                // Closed artifacts are only included when the view type is "all".
                boolean includeClosedArtifacts = "all".equals(viewType);
                artifactList = trackerApp.listArtifactsInTeamView(projectPath, columnsSet, teamId,
                        filter, includeClosedArtifacts, false, sessionKey);

                // Get the sort preferences
                MultiSortListPreferences listPreferences = DataListUtil.getListPreferences(request,
                        "teams", DataListUtil.getDefaultSortColumnName(artifactList), ARTIFACT_LIST);

                // The page size comes from the planning folder tree view batch size, and it is
                // saved to the user's preferences together with the paging flag.
                int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(request, sessionKey);
                listPreferences.setPagingSupported(true);
                listPreferences.setPageSize(batchSize);
                listPreferences.saveUserPreferences(request);
                Map specialComparators = new HashMap();
                // prepareDataList publishes its result as the artifactListInfo request attribute,
                // which the next line depends on.
                DataListUtil.prepareDataList(request, "teams", ARTIFACT_LIST, artifactList,
                        specialComparators, columnsSet);

                listInfo = (ListInfo) request.getAttribute("artifactListInfo");

                treeDataListKey = CacheManager.storeObject(CacheGroup.TRACKER, request, listInfo);
                request.setAttribute("treeDataListKey", treeDataListKey);
                paginatedList = (ArtifactDetailList) listInfo.getPageList();
            }
            else
            {
                String pageNumberStr = request.getParameter("_pagenum");

                // The page defaults to 1, so a missing or non-numeric value such as "abc" returns
                // the first page.
                int pageNumber = 1;
                if (!com.galroto.ctf.base.text.StringUtil.isEmpty(pageNumberStr))
                {
                    try
                    {
                        pageNumber = Integer.parseInt(pageNumberStr);
                    }
                    catch (NumberFormatException e)
                    {
                        // Ignore
                    }
                }
                paginatedList = (ArtifactDetailList) listInfo.getPage(pageNumber);

            }

            boolean hasNextPage = false;
            // The page number is read back from the list info, not from the parsed value; for
            // example, page 2 of 3 sets hasNextPage, while page 3 of 3 does not.
            int pageNumber = listInfo.getPageNumber();
            if (pageNumber < listInfo.getPageCount())
            {
                hasNextPage = true;
            }

            int unitTrackerMultiplier = 1;
            JSONObject json = ArtifactJSONRenderer.renderArtifactList(this.getSessionKey(),
                    this.getProjectKey(), paginatedList, selectedColumns, request,
                    request.getParameter("fromUrlKey"), null, null, "", false,
                    "selectArtifactsForm", pageNumber, hasNextPage, false, unitTrackerMultiplier);

            request.setAttribute("json", json.toJSONString());
            return findForward(actionMapping, "json");
        }
        catch (SearchQuerySyntaxException e)
        {
            // A query syntax error yields a generic error message as JSON through the same
            // forward, instead of throwing.
            JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
            request.setAttribute("json", json);
            return findForward(actionMapping, "json");
        }
        catch (RBACPermissionDeniedException e)
        {
            // Permission and lookup failures are rethrown as an SfSystemException that carries no
            // message.
            throw new SfSystemException();
        }
        catch (NoSuchObjectException e)
        {
            throw new SfSystemException();
        }
        catch (PermissionDeniedException e)
        {
            throw new SfSystemException();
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
