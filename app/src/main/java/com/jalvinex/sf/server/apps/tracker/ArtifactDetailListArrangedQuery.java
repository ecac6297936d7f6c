package com.jalvinex.sf.server.apps.tracker;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.ArtifactMultiselectFilter;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.common.filter.FilterCombiner;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.tracker.ArtifactFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedList;
import com.jalvinex.sf.server.services.tracker.ArtifactDetailArrangedRow;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.TrackerKey;
import com.jalvinex.sf.server.types.TrackerType;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Query for the arranged list of artifact details of a tracker.
 */
public class ArtifactDetailListArrangedQuery {
	/**
	 * The base query.
	 * 
	 * @param rbacRequired
	 *            <code>true</code> if we need to filter results based on RBAC permissions.
	 * @param trackerId
	 *            tracker key (can be <code>null</code>)
	 * @param projectPath
	 *            project path to query.
	 * @param selectedColumns
	 *            columns to show in the result (can be <code>null</code>)
	 * @param filters
	 *            user filters (can be <code>null</code>)
	 * @return the base query
	 * @throws RBACPermissionDeniedException
	 * @throws SearchQuerySyntaxException
	 */
	protected static Query getBaseQuery(boolean rbacRequired, TrackerKey trackerId,
			ProjectPath projectPath, Set selectedColumns, Filter filters)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException {
		// The tracker's project key is looked up here because addExtraJoins needs it, and only the
		// project path is passed in.
		CoreService coreService = ServiceUtil.getCoreService();
		ProjectKey projectId = coreService.getProjectKey(projectPath);

		ArtifactFields artifactFields = new ArtifactFields();

		Query query;
		if (selectedColumns == null) {
			// Only this branch adds the filters itself. The other branch hands them to
			// ArtifactDetailListQuery.getBaseQuery.
			query = ArtifactDetailArrangedList.getBaseQuery(artifactFields);
			if (filters != null) {
				query.addFilter(filters);
			}
		} else {
			query = ArtifactDetailListQuery.getBaseQuery(rbacRequired, projectPath,
					selectedColumns, filters);
		}

		// Don't display deleted artifacts
		query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
				EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

		// Add the extra joins for the tracker.
		String[] trackerIds = null;
		// A null tracker key leaves trackerIds null, and it is passed on to addExtraJoins as null.
		if (trackerId != null) {
			trackerIds = new String[] { trackerId.getGuid() };
		}
		ArtifactDetailListQuery.addExtraJoins(projectId, trackerIds, query, selectedColumns,
				filters);

		// Let's add permission filter to the query, if RBAC is required.
		if (rbacRequired) {
			AccessControlService accessControlService = ServiceUtil.getAccessControlService();
			// The permission clause is tied to the projectPathString column, so it applies per row
			// of this query.
			accessControlService.addPermissionCheckToQuery(query, artifactFields, query
					.getFieldElement("projectPathString"), projectPath, ArtifactType.CATEGORY_VIEW.VIEW);
		}

		return query;
	}

	/**
	 * Executes the query without a restriction on the selected columns.
	 */
	public static ArtifactDetailArrangedList execute(TrackerKey trackerId, Filter filters,
			boolean rbacRequired, int count) throws RBACPermissionDeniedException,
			SearchQuerySyntaxException, NoSuchObjectException {
		return execute(trackerId, filters, rbacRequired, null, count);
	}

	/**
	 * Executes a query against the database and returns a set of artifacts of the tracker. If
	 * <code>filters</code> are specified only the artifacts that match the filter will be
	 * returned.
	 * 
	 * @param trackerId
	 *            tracker to query.
	 * @param filters
	 *            user filters (can be <code>null</code>).
	 * @param rbacRequired
	 *            <code>true</code> if we need to filter results based on RBAC permissions.
	 * @param selectedColumns
	 *            columns to show in the return result. (null is acceptable)
	 * @param count
	 *            the maximum number of rows to return.
	 * @return an <code>ArtifactDetailArrangedList</code> object, containing the artifact detail
	 *         rows.
	 */
	public static ArtifactDetailArrangedList execute(TrackerKey trackerId, Filter filters,
			boolean rbacRequired, Set selectedColumns, int count)
			throws RBACPermissionDeniedException, SearchQuerySyntaxException, NoSuchObjectException {
		// Get the folder path and check for view permission.
		CoreService coreService = ServiceUtil.getCoreService();
		// The tracker's folder path is resolved first because its project path drives both the
		// view check and the restrictions below.
		FolderPath trackerPath = coreService.getFolderPath(trackerId);
		if (rbacRequired) {
			AccessControlService accessControlService = ServiceUtil.getAccessControlService();
			if (!accessControlService.hasPermission(trackerPath.getProjectPath(),
					TrackerType.CATEGORY_VIEW.VIEW, trackerPath)) {
				throw new RBACPermissionDeniedException(TrackerType.CATEGORY_VIEW.VIEW);
			}
		}

		// RBAC is passed as false because the tracker-level view check above has already run when
		// required, so no per-row permission clause is added.
		Query query = getBaseQuery(false, trackerId, trackerPath.getProjectPath(),
				selectedColumns, filters);

		// Restrict the query to just the current folder.
		query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"),
				EqualityClause.EQUALS, trackerPath.getProjectPathString()));
		// All three clauses must match: project path, folder id and folder path of this tracker.
		query.addWhere(new EqualityClause(query.getFieldElement("folderId"),
				EqualityClause.EQUALS, trackerId.getGuid()));
		query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"),
				EqualityClause.EQUALS, trackerPath.getFolderPathString()));

		// The limit counts query rows, not artifacts. With a multiselect filter, duplicate rows
		// are removed after this. For example, a count of 25 where one artifact fills 3 rows gives
		// at most 23 distinct artifacts.
		query.setLimit(count);

		// Add post processor.
		ArtifactDetailListArrangedPostProcessor postProcessor = new ArtifactDetailListArrangedPostProcessor(
				trackerId);
		query.addOrAppendPostProcessor(postProcessor);

		ArtifactDetailArrangedList columnsList = new ArtifactDetailArrangedList();
		ArtifactDetailArrangedList artifactDetailList = (ArtifactDetailArrangedList) query
				.execute(columnsList);
		// The "flexFields" column is added after execution, so it is not part of the query's
		// select list.
		artifactDetailList.addColumn("flexFields");

		// If filter is for a multiselect field we will get several
		// rows for each artifact.
		// We eliminate duplicates here.
		if (isMultiselectFilter(filters)) {
			// Only the first row for each artifact id is kept, in query order.
			Set artifactIds = new HashSet();
			ArtifactDetailArrangedList cleanedUpList = new ArtifactDetailArrangedList();
			// Copying the column names keeps the "flexFields" column added above.
			cleanedUpList.setColumnNames(artifactDetailList.getColumnNames());

			Iterator rows = artifactDetailList.iterator();
			while (rows.hasNext()) {
				ArtifactDetailArrangedRow row = (ArtifactDetailArrangedRow) rows.next();
				if (!artifactIds.contains(row.getId())) {
					cleanedUpList.add(row);
					artifactIds.add(row.getId());
				}
			}

			artifactDetailList = cleanedUpList;
		}

		return artifactDetailList;
	}

	/** Recursive method used to detect multiselect filters in FilterCombiners. */
	private static boolean isMultiselectFilter(Filter filter) {

		// A null filter, and an empty combiner, both count as having no multiselect filter.
		if (filter == null) {
			return false;

		} else if (filter instanceof FilterCombiner) {
			Set filters = ((FilterCombiner) filter).getFilterSet();
			Iterator iter = filters.iterator();
			while (iter.hasNext()) {
				Filter childFilter = (Filter) iter.next();
				// One multiselect child anywhere in the nested combiners is enough.
				if (isMultiselectFilter(childFilter)) {
					return true;
				}
			}
			return false;

		} else {
			return filter instanceof ArtifactMultiselectFilter;
		}
	}
}
