package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.fields.scm.CommitFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.scm.CommitList;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Finds a list of Commit objects.
 */
public class CommitListQuery {
    private static final Logger smLogger = Logger.getLogger(CommitListQuery.class);
    /**
     * Row cap for every lookup in this class. It also replaces an endIndex of -1 and any count
     * that is out of range.
     */
    private static final int MAX_RESULT_COUNT = 5000;

    /**
     * Defines the query to be used to find non-deleted commits, ordered by creation date.  All fields that need to be
     * displayed will be in the select clause.  Includes permissions.
     *
     * @param projectPaths              path to the project
     * @param datecreatedSortingOrder   ascending(1) or descending (-1) order
     * @return the Query object which can be used to execute the query to fetch commits
     * @throws RBACPermissionDeniedException denied permission exception
     */
    private static Query getQuery(ProjectPath[] projectPaths, int datecreatedSortingOrder)
        throws RBACPermissionDeniedException {
        try {
            CommitFields commitFields = new CommitFields();
            Query query = CommitList.getBaseQuery(commitFields);

            query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            // Commits are hidden if either the commit or its folder is deleted.
            query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
            // The sort order is passed through as given: 1 for ascending, -1 for descending.
            query.addOrderByColumn(query.getFieldElement("dateCreated"), datecreatedSortingOrder);

            AccessControlService access = ServiceUtil.getAccessControlService();
            // The view permission is checked over all of the given project paths.
            access.addPermissionCheckToQuery(query, commitFields, query.getFieldElement("projectPathString"),
                projectPaths, CommitType.CATEGORY_VIEW.VIEW);
            return query;
        } catch (QueryException ex) {
            smLogger.fatal("Failed initializing CommitList", ex);
            throw new SfSystemException(ex);
        }
    }

    /**
     * The basic operation of the query is to add all necessary where, order by, and limit parameters.
     *
     * @param folderPath path to the folder
     * @return Returns list of commits that belong to this folder but are NOT in any subfolders.
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static CommitList executeQuery(FolderPath folderPath) throws RBACPermissionDeniedException {
        try {
            // Defaults: no filter, start from the beginning, at most 5000 rows, oldest first.
            return executeQuery(folderPath, null, -1, MAX_RESULT_COUNT, 1);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Find all commits in a particular folder
     *
     * @param folderPath               path to the folder
     * @param filterSet                Set of filters to apply to the data
     * @param beginIndex               index to start at, -1 to go from beginning.
     * @param endIndex                 index to stop at
     * @param datecreatedSortingOrder  ascending(1) or descending (-1) order
     * @return Returns list of commits that belong to this folder but are NOT in any subfolders.
     * @throws SearchQuerySyntaxException    search query syntax exception
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static CommitList executeQuery(FolderPath folderPath, Filter filterSet, int beginIndex, int endIndex,
            int datecreatedSortingOrder)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        // getQuery takes an array of paths, so a folder lookup wraps its one project in a
        // single-element array.
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = folderPath.getProjectPath();
        Query query = getQuery(projectPaths, datecreatedSortingOrder);

        // restrict to the folder's project
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
            folderPath.getProjectPathString()));

        // restrict to the folder path
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS,
            folderPath.getFolderPathString()));

        // add filters
        if (filterSet != null) {
            query.addFilter(filterSet);
        }

        // An endIndex of -1 means the caller set no end, so the row cap is used instead.
        if (endIndex == -1) {
            endIndex = MAX_RESULT_COUNT;
        }

        CommitList result = (CommitList)query.execute(new CommitList(), beginIndex, endIndex);
        // The same column names are set by every lookup in this class.
        result.setColumnNames(new String[]{"id", "projectPathString", "projectTitle", "projectId", "folderPathString",
            "name", "title", "createdBy", "createdByFullname", "dateCreated", "lastModifiedBy", "dateLastModified",
            "commitMessage"});
        return result;
    }

    /**
     * Retrieve up to the given number of commits
     *
     * @param folderPath               path to the folder
     * @param count                    number of commits to get
     * @param datecreatedSortingOrder  ascending(1) or descending (-1) order
     * @return Returns list of commits that belong to this folder but are NOT in any subfolders.
     * @throws SearchQuerySyntaxException    search query syntax exception
     * @throws RBACPermissionDeniedException access denied
     */
    public static CommitList executeQuery(FolderPath folderPath, int count, int datecreatedSortingOrder)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        ProjectPath[] projectPaths = new ProjectPath[1];
        projectPaths[0] = folderPath.getProjectPath();
        Query query = getQuery(projectPaths, datecreatedSortingOrder);

        // restrict to the folder's project
        query.addWhere(new EqualityClause(query.getFieldElement("projectPathString"), EqualityClause.EQUALS,
            folderPath.getProjectPathString()));

        // restrict to the folder path
        query.addWhere(new EqualityClause(query.getFieldElement("folderPathString"), EqualityClause.EQUALS,
            folderPath.getFolderPathString()));

        // A count of 1 to 5000 is used as the limit, and anything else gives 5000. For example,
        // 100 gives 100, while 0, -3 or 6000 each give 5000.
        if ((count > 0) && (count <= MAX_RESULT_COUNT)) {
            query.setLimit(count);
        } else {
            query.setLimit(MAX_RESULT_COUNT);
        }

        CommitList result = (CommitList)query.execute(new CommitList());
        result.setColumnNames(new String[]{"id", "projectPathString", "projectTitle", "projectId", "folderPathString",
            "name", "title", "createdBy", "createdByFullname", "dateCreated", "lastModifiedBy", "dateLastModified",
            "commitMessage"});
        return result;
    }

    /**
     * Find all commits in a particular project
     *
     * @param projectPath path of the parent project
     * @param filterSet   Set of filters that will be used to filter out the results
     * @param recursive   Whether the query is recursive
     * @return Commit list
     * @throws SearchQuerySyntaxException    search query syntax exception
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static CommitList executeQuery(ProjectPath projectPath, Filter filterSet, boolean recursive)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query;
        // The permission check covers the projects selected by the filter, as worked out from the
        // filter and the project path; results are always sorted ascending.
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filterSet, projectPath);
        query = getQuery(projectPaths, 1);
        return getCommitList(projectPath, filterSet, recursive, query, true);
    }

    /**
     * Find all commits in a particular project, without permission checks
     *
     * @param projectPath              path of the parent project
     * @param filterSet                Set of filters that will be used to filter out the results
     * @param recursive                Whether the query is recursive
     * @param datecreatedSortingOrder  ascending(1) or descending (-1) order
     * @return Commit list
     * @throws SearchQuerySyntaxException
     *             search query syntax exception
     */
    public static CommitList executeQuery(ProjectPath projectPath, Filter filterSet, boolean recursive,
            int datecreatedSortingOrder) throws SearchQuerySyntaxException {
        // No permission check is added here, unlike the other lookups. Only the deleted flags, the
        // path condition and the filter restrict the rows.
        Query query;
        CommitFields commitFields = new CommitFields();
        query = CommitList.getBaseQuery(commitFields);
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("folderDeleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addOrderByColumn(query.getFieldElement("dateCreated"), datecreatedSortingOrder);

        return getCommitList(projectPath, filterSet, recursive, query, false);
    }

    /**
     * This is the shared tail of both project lookups. rbaced is passed on to the project or
     * subproject condition, and results are capped at MAX_RESULT_COUNT from the start.
     */
    private static CommitList getCommitList(ProjectPath projectPath, Filter filterSet, boolean recursive, Query query,
        boolean rbaced) throws SearchQuerySyntaxException {
        // restrict to the project, or also its subprojects if recursive
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive,
            rbaced);

        // add filters
        if (filterSet != null) {
            query.addFilter(filterSet);
        }
        CommitList result = (CommitList)query.execute(new CommitList(), -1, MAX_RESULT_COUNT);
        result.setColumnNames(new String[]{"id", "projectPathString", "projectTitle", "projectId", "folderPathString",
            "name", "title", "createdBy", "createdByFullname", "dateCreated", "lastModifiedBy", "dateLastModified",
            "commitMessage"});
        return result;
    }
}
