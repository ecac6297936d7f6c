package com.jalvinex.sf.server.apps.scm;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryException;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.common.querygenerator.operator.CountAggregation;
import com.jalvinex.sf.server.fields.scm.CommitFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.CommitType;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.List;

/**
 * Counts non-deleted commits by folder or by project; every count goes through the view permission
 * check added in getQuery.
 */
public class CommitCountQuery {
    private static final Logger smLogger = Logger.getLogger(CommitCountQuery.class);

    /**
     * Defines the query used to count the non-deleted commits the user may view.  Includes permissions.
     *
     * @param projectPath path to the project
     * @return the Query object which selects the commit count
     * @throws RBACPermissionDeniedException denied permission exception
     */
    private static Query getQuery(ProjectPath projectPath) throws RBACPermissionDeniedException {
        try {
            CommitFields fields = new CommitFields();
            Query query = new Query();
            FieldElement idField = query.addMember(fields.id(), "id");
            FieldElement deletedField = query.addMember(fields.extensionItem().deleted(), "deleted");
            FieldElement projectPathField = query.addMember(fields.extensionItem().folder().project().path(),
                "projectPathString");
            // The folder path and creation date are added as members only, so callers can add
            // where clauses on them by name without splitting the count.
            query.addMember(fields.extensionItem().folder().path(), "folderPathString");
            query.addMember(fields.extensionItem().dateCreated(), "dateCreated");
            FieldElement idCountElement =
                query.addOperator(new CountAggregation(), idField, "commitCount");
            query.addSelect(idCountElement);
            // Deleted commits are never counted.
            query.addWhere(new EqualityClause(deletedField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));

            AccessControlService access = ServiceUtil.getAccessControlService();
            // The view permission is checked against the project path field; a query build failure
            // is logged as fatal and rethrown as a system error.
            access.addPermissionCheckToQuery(query, fields, projectPathField, projectPath,
                CommitType.CATEGORY_VIEW.VIEW);
            return query;
        } catch (QueryException ex) {
            smLogger.fatal("Failed initializing CommitList", ex);
            throw new SfSystemException(ex);
        }
    }

    /**
     * Count all commits in a particular folder
     *
     * @param folderPath path to the folder
     * @return number of commits in this folder
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static int executeQuery(FolderPath folderPath) throws RBACPermissionDeniedException {
        try {
            // With no filter there is no search syntax to reject, so a syntax exception is wrapped
            // as a system error rather than declared.
            return executeQuery(folderPath, (Filter)null);
        } catch (SearchQuerySyntaxException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Count all commits in a particular folder
     *
     * @param folderPath path to the folder
     * @param filterSet  Set of filters that will be used to filter out the results
     * @return int commit count
     * @throws SearchQuerySyntaxException    search query syntax exception
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static int executeQuery(FolderPath folderPath, Filter filterSet) throws SearchQuerySyntaxException,
        RBACPermissionDeniedException {
        Query query = getQuery(folderPath.getProjectPath());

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
        // A single row comes back whose first value is the count; a null count is read as 0.
        List resultList = query.selectSingle(null);
        Integer result = (Integer)resultList.get(0);
        return result == null ? 0 : result.intValue();
    }

    /**
     * Count all commits in a project
     *
     * @param projectPath path of parent project
     * @param filterSet   Set of filters that will be used to filter out the results
     * @param recursive   Whether the query is recursive or not
     * @return commit Count
     * @throws SearchQuerySyntaxException    search query syntax exception
     * @throws RBACPermissionDeniedException if not authorized
     */
    public static int executeQuery(ProjectPath projectPath, Filter filterSet, boolean recursive)
        throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        Query query = getQuery(projectPath);

        // restrict to the project, or also its subprojects if recursive
        query.addProjectOrSubprojectCondition("projectPathString", projectPath.getProjectPathString(), recursive, true);

        // add filters
        if (filterSet != null) {
            query.addFilter(filterSet);
        }
        List resultList = query.selectSingle(null);
        Integer result = (Integer)resultList.get(0);
        return result == null ? 0 : result.intValue();
    }


}
