/*
 * Builds and runs page queries that return PageList results. Each query starts from PageList's
 * base query with deleted pages excluded, then adds a filter on project, parent folder or search
 * criteria and an ordering. The search path also keeps only visible pages under the projects
 * branch and adds a permission check. After running the search, it passes the result to
 * PageListPostProcessor, which drops pages that are hidden themselves or sit below a hidden page.
 */
package com.galroto.ctf.page;

import com.jalvinex.sf.common.filter.Filter;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.QueryUtils;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.page.PageFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.services.search.SearchQuerySyntaxException;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.PageType;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class PageListQuery {

    /**
     * Matches the project by its guid and returns its non-deleted pages in display position order.
     */
    public static PageList executeQueryOrderByDisplayPosition(ProjectKey projectKey) {
        Query query = getQuery();
        query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
        query.addOrderByColumn(query.getFieldElement("displayPosition"));
        return (PageList) query.execute(new PageList());
    }

    /**
     * Every query in this class starts here, so deleted pages are always excluded; callers add
     * their own where and order clauses before calling execute.
     */
    private static Query getQuery() {
        PageFields pageFields = new PageFields();
        Query query = PageList.getBaseQuery(pageFields);
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        return query;
    }

    /**
     * The id column is a second sort key, so pages created at the same instant still come back in
     * a fixed order.
     */
    public static PageList executeQueryOrderbyCreateDateAndId(ProjectKey projectKey) {
        Query query = getQuery();
        query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
        query.addOrderByColumn(query.getFieldElement("dateCreated"));
        query.addOrderByColumn(query.getFieldElement("id"));
        return (PageList) query.execute(new PageList());
    }

    /**
     * Returns only the direct children of the folder, matched on parentFolderId, in display
     * position order.
     */
    public static PageList getChildPages(FolderKey parentKey) {
        Query query = getQuery();
        query.addWhere(new EqualityClause(query.getFieldElement("parentFolderId"), EqualityClause.EQUALS, parentKey.getGuid()));
        query.addOrderByColumn(query.getFieldElement("displayPosition"));
        return (PageList) query.execute(new PageList());
    }

    /**
     * The project paths taken from the filters are used only for the permission check; after the
     * query runs, the paths are rebuilt from the returned rows, so the hidden-page lookup covers
     * only projects that actually appear.
     */
    public static PageList executeQuery(Filter filters) throws SearchQuerySyntaxException, RBACPermissionDeniedException {
        ProjectPath projectPath = ProjectPath.PROJECTS_BRANCH;
        ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

        Query query = getSearchQuery(projectPaths, filters);
        PageList pageList = (PageList) query.execute(new PageList());
        // Post-processing runs only when rows came back, so an empty result causes no cache reads
        // or hidden-page query.
        if (pageList != null && pageList.size() > 0) {
            //There is data in the result lets filter out hidden pages
            projectPaths = getProjectPathsFromResult(pageList);
            // The constructor gathers hidden page paths per project from PageHiddenCache and
            // queries projects not yet cached; processRows then drops hidden pages and their
            // descendants, e.g. path a.b.c is removed when a or a.b is hidden.
            PageListPostProcessor processor = new PageListPostProcessor(projectPaths);
            pageList = (PageList) processor.processRows(pageList);
        }

        return pageList;
    }

    private static Query getSearchQuery(ProjectPath[] projectPaths, Filter filters) throws RBACPermissionDeniedException, SearchQuerySyntaxException {
        PageFields pageFields = new PageFields();
        Query query = PageList.getBaseQuery(pageFields);
        if (filters != null) {
            query.addFilter(filters);
        }
        FieldElement projectPath = query.getFieldElement("projectPathString");
        query.addWhere(new EqualityClause(query.getFieldElement("deleted"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addWhere(new EqualityClause(query.getFieldElement("visible"),
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));
        // The pattern is the projects branch plus ".%", which limits results to pages whose
        // project path lies below that branch.
        query.addWhere(new EqualityClause(projectPath,
                EqualityClause.LIKE, ProjectPath.PROJECTS_BRANCH + "." + "%"));
        query.addOrderByColumn(query.getFieldElement("title"));


        // The permission check is added only when the search has not already applied access
        // control, and it requires VIEW permission on the selected project paths.
        if (!query.isRbacDoneInSearch()) {
            ServiceUtil.getAccessControlService().addPermissionCheckToQuery(query, pageFields,
                    query.getFieldElement("projectPathString"),
                    projectPaths, PageType.CATEGORY_VIEW.VIEW);
        }
        return query;
    }

    /**
     * A HashSet removes duplicate project paths, so the returned array has no fixed order.
     */
    private static ProjectPath[] getProjectPathsFromResult(DataList pageList) {
        Set projectPathInResult = new HashSet();
        for (Iterator iterator = pageList.iterator(); iterator.hasNext();) {
            PageRow pageRow = (PageRow) iterator.next();
            projectPathInResult.add(pageRow.getProjectPath());
        }
        return (ProjectPath[]) projectPathInResult.toArray(new ProjectPath[0]);
    }
}
