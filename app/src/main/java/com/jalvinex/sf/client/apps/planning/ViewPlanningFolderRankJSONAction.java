/*
 * Returns one page of a planning folder's artifacts as JSON for the rank view. A request without a
 * usable cached list key runs the tree-view query, filters by the folder view type, and builds a
 * paged list. A request with a key reads the requested page from the cached ListInfo. Either way
 * it works out whether more pages follow, renders the page with the user's tree-view columns, and
 * forwards to "json". Only search syntax errors become an error payload; other exceptions
 * propagate.
 */
package com.jalvinex.sf.client.apps.planning;

import com.galroto.ctf.base.logging.Logger;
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
import com.jalvinex.sf.client.util.PlanningFolderTreeViewUtil;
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

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.simple.JSONObject;

/**
 * Returns JSON-formatted list of artifacts in a planning folder for use in Ranking mode.
 **/
public class ViewPlanningFolderRankJSONAction extends AbstractAction {

	//~ Static fields/initializers -------------------------------------------------------------------------------------

	protected static final Logger smLogger = Logger.getLogger(ViewPlanningFolderRankJSONAction.class);
	/**
	 * Data list name passed to the preferences and to prepareDataList; the ListInfo comes back
	 * under this name plus "Info".
	 */
	public static final String ARTIFACT_LIST_RANK = "artifactListRank";

	//~ Methods --------------------------------------------------------------------------------------------------------

	@Override
	@SuppressWarnings({"unchecked"})
	public ActionForward protectedExecute(
			ActionMapping actionMapping,
			ActionForm actionForm,
			HttpServletRequest request,
			HttpServletResponse response
	) throws RBACPermissionDeniedException, NoSuchObjectException, PermissionDeniedException {

		// The view permission check sits inside the try, but only SearchQuerySyntaxException is
		// caught, so permission failures still propagate.
		try {

			// Get core service
			TrackerService trackerApp = ServiceUtil.getTrackerService();

			// Parameters
			UserSessionKey sessionKey = getSessionKey();
			ProjectPath projectPath = getProjectPath();
			FolderPath trackerAppFolder = TrackerApplication.getApplicationFolder(projectPath);
			PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil.getFolderKey(request);
			// Both the batch size and the page limit below depend on this browser check.
			boolean isIE6orIE7 = RequestUtil.isIE6or7(request);

			// ACL check
			AccessControl.checkPermission(
					request,
					TrackerAppFolderType.CATEGORY_VIEW.VIEW,
					trackerAppFolder
			);

			// The user's chosen tree-view columns; they shape both the query and the JSON
			// rendering.
			List<String> selectedColumns = TrackerUtil.getPlanningFolderTreeViewColumns(
					request,
					sessionKey,
					projectPath
			);

			ArtifactDetailList<ArtifactDetailRow> artifactList = null;
			ListInfo listInfo = null;
			String treeDataListKey = request.getParameter("treeDataListKey");
			// if _numPages is specified, this is a user request to paginate the nodes.  The pagination is for
			// all the most recent trees of the root (i.e., it's like incremental flow pagination for all sibling
			// trunks of the current root.
			String numPages = request.getParameter("_numPages");
			int numberPages = 1;
			boolean numPagesSpecified = false;
			boolean truncatedResult = false;
			// A numeric _numPages within the maximum enables multi-page loading; one above it
			// falls back to a single page and flags the result as truncated. For example, with a
			// maximum of 5, "8" gives numberPages 1 and truncatedResult true. A non-numeric value
			// silently keeps 1 and sets no flag.
			if (numPages != null) {
				try {
					numberPages = Integer.parseInt(numPages);
					if (numberPages <= TrackerUtil.getMaxNumberPagesPlanningFolderTreeView(
							sessionKey, isIE6orIE7)) {
						numPagesSpecified = true;
					}
					else {
						numberPages = 1;
						truncatedResult = true;
					}
				}
				catch (Exception e) {
					// ignore
				}
			}
			// A missing key, or one no longer in the tracker cache, leaves listInfo null and sends
			// the request down the initial-query path.
			if (!StringUtil.isEmpty(treeDataListKey)) {
				listInfo = (ListInfo) CacheManager.getObject(CacheGroup.TRACKER, request, treeDataListKey);
			}

			// indicates the limit of records that should be retrieved per page
			int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(
					sessionKey, isIE6orIE7);
			ArtifactDetailList paginatedList;
			if (listInfo == null) {
				// This is initial creation of the artifact tree.
				Set<String> columnsSet = TrackerUtil.constructColumnsForPlanningFolderTreeViewQuery(selectedColumns);
				String viewType = PlanningFolderTreeViewUtil.determinePlanningFolderViewType(request, planningFolderKey.getGuid());
				// "all" and "close" include closed artifacts in the query; for "close" the open
				// ones are then purged, so only closed artifacts remain.
				boolean includeClosedArtifacts = ("all".equals(viewType) || "close".equals(viewType));
				artifactList = (ArtifactDetailList<ArtifactDetailRow>) trackerApp.listArtifactsInPlanningFolderTreeView(
						planningFolderKey,
						columnsSet,
						true,
						includeClosedArtifacts,
						new UserSessionKey[]{sessionKey}
				);
				if ("close".equals(viewType)) {
					ArtifactListUtil.purgeOpenArtifacts(artifactList);
				}
				MultiSortListPreferences listPreferences =
						new MultiSortListPreferences(
								ARTIFACT_LIST_RANK, "planning", "application");
				listPreferences.setPagingSupported(true);
				// The first page holds all requested pages at once, for example a batch size of 50
				// with 3 pages gives 150 items.
				listPreferences.setPageSize(batchSize * numberPages);
				// Sorting is turned off so the list keeps the order returned by the service.
				listPreferences.setSortingSupported(false);
				listPreferences.saveUserPreferences(request, false);

				DataListUtil.prepareDataList(
						request, "planning", ARTIFACT_LIST_RANK,
						artifactList, null, columnsSet);
				// Depends on prepareDataList having put the ListInfo on the request as
				// "artifactListRankInfo".
				listInfo = (ListInfo) request.getAttribute(ARTIFACT_LIST_RANK + "Info");
				paginatedList = (ArtifactDetailList) listInfo.getPageList();
			}
			else {
				// This is a user request to paginate the artifact tree.  The desired page is available in the
				// "_pagenum" request parameter.
				String pageNumberStr = request.getParameter("_pagenum");
				// Defaults to page 1 when _pagenum is absent or not a number.
				int pageNumber = 1;
				if (!StringUtil.isEmpty(pageNumberStr)) {
					try {
						pageNumber = Integer.parseInt(pageNumberStr);
					}
					catch (NumberFormatException e) {
						// ignore
					}
				}
				paginatedList = (ArtifactDetailList) listInfo.getPage(pageNumber);
			}
			boolean hasNextPage = false;
			// A fresh multi-page load compares the total count with what was shown; for example
			// 120 items over 2 pages of 50 shows 100, so hasNextPage is true.
			if (numPagesSpecified && artifactList != null) {
				// compare the number of items in the artifact list
				int numberItems = artifactList.size();
				if (numberItems > (numberPages * batchSize)) {
					hasNextPage = true;
				}
			}
			else {
				// Otherwise numberPages is replaced by the current page number, which is then
				// passed to the renderer, and hasNextPage holds while that page is before the
				// last.
				numberPages = listInfo.getPageNumber();
				if (numberPages < listInfo.getPageCount()) {
					hasNextPage = true;
				}
			}

			// Convert the artifact list to JSON.
			int unitTrackerMultiplier = TrackerUtil.getTrackerUnitMultiplierForPlanningFolder(getSessionKey(), planningFolderKey);
			JSONObject json = ArtifactJSONRenderer.renderArtifactList(
					getSessionKey(),
					getProjectKey(),
					paginatedList,
					selectedColumns,
					request,
					request.getParameter("fromUrlKey"),
					getFolderPath(),
					null,
					"",
					false,
					"selectArtifactsForm",
					numberPages,
					hasNextPage,
					truncatedResult,
					unitTrackerMultiplier
			);
			// The JSON is serialized to a string for the "json" forward to write out.
			request.setAttribute("json", json.toJSONString());
			// finished successfully; return json forward as output
			return findForward(actionMapping, "json");
		}
		catch (SearchQuerySyntaxException e) {

			// On error, render an error message
			JSONObject json = ArtifactJSONRenderer.renderErrorMessage("Unexpected error");
			request.setAttribute("json", json);
			// Errors use the same forward, so the client receives an error payload in place of the
			// list.
			return findForward(actionMapping, "json");
		}
	}

	/* (non-Javadoc)
	 * @see com.jalvinex.sf.client.struts.AbstractAction#isHistoryEnabledAction()
	 */
	@Override
	protected boolean isHistoryEnabledAction() {
		// Marks this request as recorded in navigation history.
		return true;
	}
}
