/*
 * Builds the artifact list exported from a planning folder's tree or rank view. generateList reads
 * the folder key stored as an attribute and ANDs a status filter derived from the view type with
 * any caller-supplied filter. When the session's sortOrRankMode is "rank", it fetches the
 * top-level rows, expands dependency children depth-first through getChildArtifacts and
 * addChildren, and numbers every row as its rank. Otherwise it returns the tree view list after
 * purging rows by status. The export column set is shared state: updateListColumns grows it,
 * hasRequiredColumns checks it, and both render branches read it.
 */
package com.jalvinex.sf.client.apps.tracker;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.field.model.Field;
import com.galroto.ctf.field.service.FieldService;
import com.galroto.ctf.tracker.service.TrackerService;
import com.jalvinex.sf.client.util.ArtifactListUtil;
import com.jalvinex.sf.client.util.ExportListFactory;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterAndCombiner;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.CustomDataList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailRow;
import com.jalvinex.sf.server.services.tracker.ArtifactListFilter;
import com.jalvinex.sf.server.types.PlanningFolderKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

public class ArtifactPFTreeViewExportListFactory extends ExportListFactory {

	private static final long serialVersionUID = -4156997809571474471L;

	/**
	 * Attribute key under which every constructor stores the container and from which generateList
	 * reads it back.
	 */
	private static final String CONTAINER_KEY_ATTR = "containerKey";
	
	/**
	 * Columns requested for export. The set starts empty and grows through updateListColumns, and
	 * the tree branch of generateList adds to this same set rather than to a copy.
	 */
	private Set<String> mExportColumns;

	/**
	 * generateList compares this against "open", "close", "all" and "rank"-independent values; any
	 * other value applies no status filter and excludes closed artifacts.
	 */
	private String mViewType;

	// Contructor
	public ArtifactPFTreeViewExportListFactory(PlanningFolderKey planningFolderKey, String viewType) {
		setAttribute(CONTAINER_KEY_ATTR, planningFolderKey);
		this.mViewType = viewType;
		
		mExportColumns = new HashSet<String>();
	}
	
	/**
	 * Also stores a list filter, which generateList ANDs with the status filter.
	 */
	public ArtifactPFTreeViewExportListFactory(PlanningFolderKey planningFolderKey, Filter filter,
			String viewType) {
		setListFilter(filter);
		setAttribute(CONTAINER_KEY_ATTR, planningFolderKey);
		this.mViewType = viewType;
		
		mExportColumns = new HashSet<String>();
	}


	public ArtifactPFTreeViewExportListFactory(String containerKey, String viewType) {
		setAttribute(CONTAINER_KEY_ATTR, containerKey);
		this.mViewType = viewType;
		
		mExportColumns = new HashSet<String>();
	}


	@Override
	public CustomDataList generateList(HttpServletRequest request) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException, PermissionDeniedException {

		PlanningFolderKey containerKey = (PlanningFolderKey) getAttribute(CONTAINER_KEY_ATTR);
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());
		
		TrackerService tracker = ServiceUtil.getTrackerService();
		FilterAndCombiner filter = new FilterAndCombiner();
		// "open" and "close" each add one status-class condition; "all" and any other value add
		// none.
		if ("open".equals(mViewType)) {
			filter.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS,
					"Open"));

		}
		else if ("close".equals(mViewType)) {
			filter.add(StringFilter.newEqualsFilter(ArtifactListFilter.STATUS_CLASS,
					"Close"));
		}
		
		if (getListFilter() != null) {
			filter.add(getListFilter());
		}
			
		CustomDataList dataList = null;
		// Closed artifacts are fetched only for "all" and "close"; for "open" the status filter
		// already excludes them.
		boolean includeClosedArtifacts = "all".equals(mViewType)
				|| "close".equals(mViewType);
		
		Set<String> selectedColumns = new HashSet<String>();

		ProjectKey projectKey = RequestUtil.getProjectKey(request);

		// rank view render
		if ("rank".equals(request.getSession().getAttribute(
				"sortOrRankMode"))) {

			// Works on a copy of the export columns plus "dependencyChildren", which addChildren
			// reads to decide whether a row has children to fetch.
			selectedColumns.addAll(mExportColumns);
			selectedColumns.add("statusClass");
			if (!mExportColumns.contains("dependencyChildren")) {
				selectedColumns.add("dependencyChildren");
			}
			ArtifactDetailList<ArtifactDetailRow> artifactList = tracker
					.listArtifactsInPlanningFolderTreeView(containerKey, selectedColumns,
							filter, true, includeClosedArtifacts, sessionKey);

			// The fetch returns open rows too when closed ones are included, so "close" must drop
			// the open ones here.
			if ("close".equals(mViewType)) {
				ArtifactListUtil.purgeOpenArtifacts(artifactList);
			}
			
			// "rank" is added only after the top-level fetch, so only the child fetches request
			// it; every row's rank is overwritten below anyway.
			selectedColumns.add("rank");
			ArtifactDetailList<ArtifactDetailRow> treeList = getChildArtifacts(artifactList,
					containerKey, selectedColumns, includeClosedArtifacts, sessionKey,
					projectKey);
			// Ranks are 1-based positions in depth-first order: parent A with children B and C,
			// then D, gives A=1, B=2, C=3, D=4.
			int rankOrder = 0;
			for (Iterator<ArtifactDetailRow> it = treeList.iterator(); it.hasNext();) {
				ArtifactDetailRow row = it.next();
				rankOrder++;
				row.setRank(rankOrder);
			}

			return treeList;
		}
		// tree view render
		else {
			// Aliases rather than copies mExportColumns, so adding "dependencyChildren"
			// permanently changes the factory's export columns.
			selectedColumns = mExportColumns;
			selectedColumns.add("dependencyChildren");
			ArtifactDetailList<ArtifactDetailRow> artifactList = tracker
					.listArtifactsInPlanningFolderTreeView(containerKey, selectedColumns,
							filter, true, sessionKey);

			// This fetch takes no closed-artifacts flag, so both "close" and "open" are enforced
			// by purging afterwards.
			if ("close".equals(mViewType)) {
				ArtifactListUtil.purgeOpenArtifacts(artifactList);
			}
			else if ("open".equals(mViewType)) {
				ArtifactListUtil.purgeClosedArtifacts(artifactList);
			}
			return artifactList;
		}
	}

	/**
	 * Creates a new list with the input's column names and appends each top-level row followed by
	 * all its descendants, keeping the input order of the parents.
	 */
	public ArtifactDetailList<ArtifactDetailRow> getChildArtifacts(
			ArtifactDetailList<ArtifactDetailRow> artifactList,
			PlanningFolderKey containerKey, Set<String> selectedColumns,
			boolean includeClosedArtifacts, UserSessionKey sessionKey, ProjectKey projectKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			NoSuchObjectException {
		ArtifactDetailList<ArtifactDetailRow> treeList = new ArtifactDetailList<ArtifactDetailRow>();
		treeList.setColumnNames(artifactList.getColumnNames());

		for (ArtifactDetailRow parentArtf : artifactList) {
			addChildren(treeList, parentArtf, projectKey, containerKey, selectedColumns,
					includeClosedArtifacts, sessionKey);
		}

		return treeList;
	}

	/**
	 * Pre-order walk: the row is added before its children. The tracker is queried only when the
	 * row reports non-empty dependency children, so leaf rows cost no service call. Recursion
	 * depth equals the depth of the dependency tree.
	 */
	private void addChildren(ArtifactDetailList<ArtifactDetailRow> treeList,
			ArtifactDetailRow artfDetail, ProjectKey projectKey,
			PlanningFolderKey planningFolderKey, Set selectedColumns,
			boolean includeClosedArtifacts, UserSessionKey sessionKey)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException,
			NoSuchObjectException {
		treeList.add(artfDetail);

		List depChildren = (List) artfDetail.getDependencyChildren();
		if (!(depChildren == null) && !depChildren.isEmpty()) {
			ArtifactDetailList<ArtifactDetailRow> children = ServiceUtil.getTrackerService()
					.listChildrenArtifacts(projectKey, artfDetail.getId(), selectedColumns,
							true, planningFolderKey, true, includeClosedArtifacts, null, false,
							sessionKey);

			for (ArtifactDetailRow child : children) {
				addChildren(treeList, child, projectKey, planningFolderKey, selectedColumns,
						includeClosedArtifacts, sessionKey);
			}
		}
	}

	/**
	 * Returns null when no field is disabled. Otherwise it maps each folder id to the export
	 * column names of its disabled fields, translated through getFieldNameMap. For example,
	 * "group" disabled in folder X gives {X: {"artifactGroup"}}. A field name missing from that
	 * map adds null to its set.
	 */
	@Override
	public Map getDisabledFields(HttpServletRequest request) {
		ProjectKey projectKey = RequestUtil.getProjectKey(request);
		UserSessionKey sessionKey = SessionManager.getUserSessionKey(request.getSession());

		FieldService fieldService = ServiceUtil.getFieldService();
		try {
			List<Field> fieldList = fieldService.listSimpleDisabledFieldList(projectKey,
					sessionKey);
			if (fieldList == null || fieldList.isEmpty()) {
				return null;
			}

			Map<String, String> fieldNameMap = getFieldNameMap();

			Map<String, Set<String>> fieldNames = new HashMap<String, Set<String>>();
			for (Field field : fieldList) {
				String folderId = field.getFolder().getId();
				String name = field.getName();
				// Creates the set on first sight of a folder, so later fields of the same folder
				// share it.
				if (fieldNames.get(folderId) == null) {
					Set<String> fieldNamesSet = new HashSet<String>();
					fieldNames.put(folderId, fieldNamesSet);
				}

				Set<String> fieldNamesSet = fieldNames.get(folderId);
				fieldNamesSet.add(fieldNameMap.get(name));
			}

			return fieldNames;
		}
		catch (NoSuchObjectException e) {
			// The overridden signature declares no checked exceptions, so the lookup failure is
			// rethrown unchecked.
			throw new SfSystemException(e);
		}
	}

	@Override
	public String getDisabledFieldsKeyColumnName() {
		// Names the row column whose value matches the folder-id keys of the map from
		// getDisabledFields.
		return "folderId";
	}
	
	public Collection<String> getExportColumns() {
		return mExportColumns;
	}

	/**
	 * Replaces the set outright. The caller's set is then the one mutated by updateListColumns and
	 * the tree branch.
	 */
	public void setExportColumns(Set<String> mExportColumns) {
		this.mExportColumns = mExportColumns;
	}

	/**
	 * Returns false for null and true for an empty array; otherwise every asked name must already
	 * be an export column.
	 */
	public boolean includesAll(String[] selectedFields) {
		if (selectedFields == null)
			return false;
		
		for (String selectedField : selectedFields) {
			if (!mExportColumns.contains(selectedField))
				return false;
		}
		return true;
	}

	@Override
	public void updateListColumns(String[] askedColumns) {
		// Adds to the set returned by getExportColumns, which is mExportColumns itself. A null
		// array makes Arrays.asList throw NullPointerException.
		getExportColumns().addAll(Arrays.asList(askedColumns));
	}

	@Override
	public boolean hasRequiredColumns(String[] askedColumns) {
		return includesAll(askedColumns);
	}

	/**
	 * Translates the eleven disabled-field names used by the field service into export column
	 * names; only "group", "reportedInRelease" and "resolvedInRelease" differ from their column
	 * names.
	 */
	private Map<String, String> getFieldNameMap() {
		Map<String, String> fieldNameMap = new HashMap<String, String>();
		fieldNameMap.put("category", "category");
		fieldNameMap.put("group", "artifactGroup");
		fieldNameMap.put("actualEffort", "actualEffort");
		fieldNameMap.put("remainingEffort", "remainingEffort");
		fieldNameMap.put("estimatedEffort", "estimatedEffort");
		fieldNameMap.put("reportedInRelease", "reportedInReleaseTitle");
		fieldNameMap.put("resolvedInRelease", "resolvedInReleaseTitle");
		fieldNameMap.put("status", "status");
		fieldNameMap.put("customer", "customer");
		fieldNameMap.put("autosumming", "autosumming");
		fieldNameMap.put("points", "points");

		return fieldNameMap;
	}

	public String getViewType() {
		return mViewType;
	}
}
