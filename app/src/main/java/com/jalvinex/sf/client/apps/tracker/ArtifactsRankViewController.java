/*
 * Renders the rank view on top of the tree view controller. perform lets the parent render first,
 * then caches an export factory for the current planning folder and view type and publishes its
 * cache key in request attributes. getArtifactList fetches the folder's artifacts, saves paged,
 * unsorted list preferences, prepares the data list, and caches the resulting ListInfo under the
 * "treeDataListKey" attribute.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.common.listing.DataListUtil;
import com.jalvinex.sf.client.common.listing.ListInfo;
import com.jalvinex.sf.client.common.listing.MultiSortListPreferences;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.CacheGroup;
import com.jalvinex.sf.client.util.CacheManager;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.tiles.ComponentContext;

/**
 * Builds the rank view.
 */
public class ArtifactsRankViewController extends ArtifactsTreeViewController {

	/**
	 * List name for the rank view; it also prefixes the request attributes "Info", "Key" and
	 * "FactoryKey".
	 */
	public static final String ARTIFACT_LIST_RANK = "artifactListRank";

	@Override
	public void perform(ComponentContext tileContext, HttpServletRequest request,
			HttpServletResponse response, ServletContext servletContext)
			throws ServletException, IOException {
		super.perform(tileContext, request, response, servletContext);
		
		PlanningFolderKey planningFolderKey = (PlanningFolderKey) RequestUtil
		.getFolderKey(request);
		// The view type comes from the "viewType" request attribute. No list filter is passed, so
		// the export applies only the view type's status filter.
		ArtifactPFTreeViewExportListFactory exportListFactory = new ArtifactPFTreeViewExportListFactory(
				planningFolderKey, (String) request.getAttribute("viewType"));

		if (exportListFactory != null) {
			// The returned cache key is what prepareExport publishes, so the export request can
			// retrieve this factory.
			String dataListKey = CacheManager.storeObject(CacheGroup.EXPORT, request,
					exportListFactory);
			prepareExport(request, dataListKey);
		}
	}

	@Override
	protected ArtifactDetailList<ArtifactDetailRow> getArtifactList(HttpServletRequest request,
			PlanningFolderKey containerKey, Set<String> columnsSet, String viewType)
			throws NoSuchObjectException, RBACPermissionDeniedException,
			SearchQuerySyntaxException, PermissionDeniedException {

		TrackerService tracker = ServiceUtil.getTrackerService();
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
		// Same rule as the export factory: closed artifacts are fetched only for "all" and
		// "close".
		boolean includeClosedArtifacts = "all".equals(viewType)
				|| "close".equals(viewType);

		ArtifactDetailList<ArtifactDetailRow> artifactList = null;

		artifactList = tracker.listArtifactsInPlanningFolderTreeView(containerKey,
				columnsSet, true, includeClosedArtifacts, sessionKey);

		// Only "close" needs a purge, since "open" already leaves closed artifacts out through the
		// flag above.
		if ("close".equals(viewType)) {
			ArtifactListUtil.purgeOpenArtifacts(artifactList);
		}

		// The page size follows the user's tree view batch size.
		int batchSize = TrackerUtil.getBatchSizePlanningFolderTreeView(request, sessionKey);

		MultiSortListPreferences listPreferences = new MultiSortListPreferences(ARTIFACT_LIST_RANK,
				"planning", "application");

		listPreferences.setPagingSupported(true);
		listPreferences.setPageSize(batchSize);
		// Sorting is disabled because the rows are shown in rank order.
		listPreferences.setSortingSupported(false);
		listPreferences.saveUserPreferences(request, false);

		DataListUtil.prepareDataList(request, "planning", ARTIFACT_LIST_RANK, artifactList, null);
		// The ListInfo is read from the request attribute named after the list plus "Info" and
		// cached so later tree requests can find it through the stored key.
		ListInfo listInfo = (ListInfo) request.getAttribute(ARTIFACT_LIST_RANK + "Info");
		String treeDataListKey = CacheManager.storeObject(CacheGroup.TRACKER, request, listInfo);
		request.setAttribute("treeDataListKey", treeDataListKey);
		return artifactList;
	}

	@Override
	protected void prepareExport(HttpServletRequest request, String dataListKey) {
		// Both attributes carry the same cache key, so list and factory lookups reach the one
		// stored factory.
		request.setAttribute(ARTIFACT_LIST_RANK + "Key", dataListKey);
		request.setAttribute(ARTIFACT_LIST_RANK + "FactoryKey", dataListKey);
	}

}
