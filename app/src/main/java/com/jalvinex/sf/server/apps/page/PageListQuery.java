package com.jalvinex.sf.server.apps.page;

import com.galroto.ctf.access.service.AccessControlService;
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

/**
 * Queries for the list of pages
 *
 */
public class PageListQuery
{
  /**
   * Queries all pages for a project, ordered by displayPosition
   */
  public static PageList executeQueryOrderByDisplayPosition(ProjectKey projectKey)
  {
    // The project restriction and the ordering are added on top of the non-deleted base query from
    // getQuery.
    Query query = getQuery();
    query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
    query.addOrderByColumn(query.getFieldElement("displayPosition"));
    return (PageList)query.execute(new PageList());
  }

  /**
   * Gets the base query with non-deleted restriction
   */
  private static Query getQuery()
  {
    PageFields pageFields = new PageFields();
    Query query = PageList.getBaseQuery(pageFields);
    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    return query;
  }

  /**
   * Queries all pages for a project, ordered by create date and id
   */
  public static PageList executeQueryOrderbyCreateDateAndId(ProjectKey projectKey)
  {
    Query query = getQuery();
    query.addWhere(new EqualityClause(query.getFieldElement("projectId"), EqualityClause.EQUALS, projectKey.getGuid()));
    query.addOrderByColumn(query.getFieldElement("dateCreated"));
    // id breaks ties between pages with the same dateCreated, so the order is stable between
    // calls.
    query.addOrderByColumn(query.getFieldElement("id"));
    return (PageList)query.execute(new PageList());
  }

  /**
   * Gets a child page list
   */
  public static PageList getChildPages(FolderKey parentKey)
  {
    Query query = getQuery();
    query.addWhere(new EqualityClause(query.getFieldElement("parentFolderId"), EqualityClause.EQUALS, parentKey.getGuid()));
    query.addOrderByColumn(query.getFieldElement("displayPosition"));

    return (PageList)query.execute(new PageList());
  }

  /**
  * Executes a query using a search query.
  *
  * @param filters the filter to include
  * @return PageList
  * @throws SearchQuerySyntaxException if a query was specified, but there was an error parsing it
  */
  public static PageList executeQuery(Filter filters)
      throws SearchQuerySyntaxException, RBACPermissionDeniedException
  {
    ProjectPath projectPath = ProjectPath.PROJECTS_BRANCH;
    // Project paths under the projects branch that the filters select are used only for the
    // permission check in getSearchQuery.
    ProjectPath[] projectPaths = QueryUtils.getProjectPathsSelected(filters, projectPath);

    //Classic search :-
    Query query = getSearchQuery(projectPaths, filters);
    PageList pageList = (PageList) query.execute(new PageList());
    // An empty or null result skips post-processing and is returned as is.
    if (pageList != null && pageList.size() > 0) {
      // The post-processor is built only from the projects that appear in the result. This limits
      // cache lookups and the hidden-page query to those projects.
      projectPaths = getProjectPathsFromResult(pageList);
      PageListPostProcessor processor = new PageListPostProcessor(projectPaths);
      // This drops visible pages whose ancestor page is hidden. The query alone cannot exclude
      // them, because it sees only each page's own visible flag.
      pageList = (PageList) processor.processRows(pageList);
    }
    return pageList;
  }

  /**
   * Returns the query for doing a classic search
   *
   * @param filters the filter to include
   * @param projectPaths Array of project paths to search
   * @return Query
   * @throws SearchQuerySyntaxException
   */
  private static Query getSearchQuery(ProjectPath[] projectPaths, Filter filters)
      throws RBACPermissionDeniedException, SearchQuerySyntaxException
  {
    PageFields pageFields = new PageFields();
    Query query = PageList.getBaseQuery(pageFields);
    if (filters != null) {
      query.addFilter(filters);
    }
    FieldElement projectPath = query.getFieldElement("projectPathString");

    query.addWhere(new EqualityClause(query.getFieldElement("deleted"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Only visible, non-deleted pages are returned, so hidden pages themselves never reach the
    // post-processor.
    query.addWhere(new EqualityClause(query.getFieldElement("visible"), EqualityClause.EQUALS, QueryConstants.BOOLEAN_TRUE));

    // The project path must fall under the projects branch. The "." before the wildcard keeps the
    // branch path itself out.
    query.addWhere(new EqualityClause(projectPath, EqualityClause.LIKE, ProjectPath.PROJECTS_BRANCH + "." + "%"));

    query.addOrderByColumn(query.getFieldElement("title"));

    // The permission check is added only when the search has not already applied access control.
    // This avoids a second restriction.
    if (!query.isRbacDoneInSearch()) {
      AccessControlService access = ServiceUtil.getAccessControlService();
      access.addPermissionCheckToQuery(query, pageFields, query.getFieldElement("projectPathString"), projectPaths, PageType.CATEGORY_VIEW.VIEW);
    }
    return query;
  }

  /**
   * Returns the project path of projects present in search result.
   * @param pageList the search result
   * @return the distinct project paths of the result rows
   */
  private static ProjectPath[] getProjectPathsFromResult(DataList pageList)
  {
    Set projectPathInResult =  new HashSet();
    Iterator iterator = pageList.iterator();
    while (iterator.hasNext()) {
      PageRow pageRow = (PageRow)iterator.next();
      projectPathInResult.add(pageRow.getProjectPath());
    }
    return (ProjectPath[]) projectPathInResult.toArray(new ProjectPath[0]);
  }
}
