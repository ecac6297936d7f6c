/*
 * Drops every row of a page search result whose folder path, or any dot-separated prefix of it, is
 * in a set of hidden page paths. The constructor builds that set for each project. Paths already
 * held by the cache service under "PageHiddenCache" are reused. Projects without an entry are
 * queried for pages that are neither deleted nor visible, and the result is cached per project.
 * processRows then makes one pass over a DataList and returns a new PageList of the rows that
 * remain.
 */
package com.jalvinex.sf.server.apps.page;

import com.galroto.ctf.cache.service.CacheService;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.clause.OrCombiner;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.page.PageFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.page.PageList;
import com.jalvinex.sf.server.services.page.PageRow;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 *
 * This class is responsible for removing the hidden, deleted and children of hidden
 * and deleted pages.
 *
 */
public class PageListPostProcessor
{
  /**
   * Union of hidden page folder paths across all requested projects; it is created in
   * getProjectsToQuery and read by every row check.
   */
  private Set mHiddenPagesCachedSet;

  public PageListPostProcessor(ProjectPath[] projectPaths)
  {
    // Must run first, because it creates the set the query step adds to; when every project is
    // already cached it returns an empty array and no query runs.
    ProjectPath[] projectPathsToQuery = getProjectsToQuery(projectPaths);
    if (projectPathsToQuery != null && projectPathsToQuery.length > 0) {
      getHiddenPagesNotCached(mHiddenPagesCachedSet, projectPathsToQuery);
    }
  }

  /**
   * Execute a query to populate hidden and deleted pages set for
   * those project key which are passed but not cached
   * @param hiddenPagesCachedSet the set the hidden pages are added to
   * @param projectPaths the projects to query
   */
  public void getHiddenPagesNotCached(Set hiddenPagesCachedSet, ProjectPath[] projectPaths)
  {
    PageFields pageFields = new PageFields();
    Query subPagesQuery = new Query();
    FieldElement projectPathField = subPagesQuery.addMember(pageFields.extensionFolder().project().path(), "projectPathString");
    FieldElement pagePath = subPagesQuery.addMember(pageFields.extensionFolder().path(), "pathString");
    FieldElement pageDeleted = subPagesQuery.addMember(pageFields.extensionFolder().deleted(), "deleted");
    FieldElement visibleField = subPagesQuery.addMember(pageFields.visible(), "visible");

    if (projectPaths != null) {
      OrCombiner projectCombiner = new OrCombiner();
      for (int i = 0; i < projectPaths.length; i++) {
        ProjectPath projectPath = projectPaths[i];
        projectCombiner.add(new EqualityClause(projectPathField, EqualityClause.EQUALS, projectPath.getProjectPathString()));
      }
      subPagesQuery.addWhere(projectCombiner);
    }

    //Add condition for deleted
    subPagesQuery.addWhere(new EqualityClause(pageDeleted, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    subPagesQuery.addWhere(new EqualityClause(visibleField, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
    // Ordering by project path keeps each project's rows together, which populateCache needs to
    // build one cached set per project in a single pass.
    subPagesQuery.addOrderByColumn(projectPathField);
    subPagesQuery.addSelect(projectPathField);
    subPagesQuery.addSelect(pagePath);

    // Each row is an Object array holding the project path string, then the page path string, in
    // the order of the two selects above.
    List hiddenPages =  subPagesQuery.selectMultiple(null);
    hiddenPagesCachedSet.addAll(populateCache(hiddenPages, projectPaths));
    mHiddenPagesCachedSet =  hiddenPagesCachedSet;
  }

  private Set populateCache(List hiddenPages, ProjectPath[] projectPaths)
  {
    String currentPath = null;
    Set hiddenPagesSet = new HashSet();
    Set hiddenPageSetPerProject = new HashSet();
    Set projectPathWithHiddenPages = new HashSet();
    CacheService cacheService = ServiceUtil.getCacheService();

    // Groups rows by project: when the project path changes, the finished group is cached under
    // the previous project and merged into the total, and a fresh set starts. For rows
    // (p1,a),(p1,b),(p2,c) the cache gets p1→{a,b} and, after the loop, p2→{c}.
    Iterator iterator = hiddenPages.iterator();
    while (iterator.hasNext()) {
      Object[] object = (Object[])iterator.next();
      String projectPath = (String) object[0];
      String pagePath = (String) object[1];

      if (!projectPath.equals(currentPath)) {
        if (currentPath != null) {
          cacheService.putCachedObject("PageHiddenCache", currentPath, hiddenPageSetPerProject);
          hiddenPagesSet.addAll(hiddenPageSetPerProject);
          hiddenPageSetPerProject = new HashSet();
        }
      }
      if (!projectPath.equals(currentPath)) {
        currentPath = projectPath;
        projectPathWithHiddenPages.add(projectPath);
      }
      hiddenPageSetPerProject.add(pagePath);
    }

    hiddenPagesSet.addAll(hiddenPageSetPerProject);

    // Added to store last projectPath pages to be stored into cache
    cacheService.putCachedObject("PageHiddenCache", currentPath, hiddenPageSetPerProject);

    // Projects that were queried but returned no hidden pages get an empty set cached, so the next
    // lookup finds an entry and skips the query.
    for (int i=0; i<projectPaths.length;i++) {
      ProjectPath projectPath = projectPaths[i];
      if (!projectPathWithHiddenPages.contains(projectPath.getProjectPathString())) {

        // Adding the projectPath to cache which does not have even a single page hidden
        cacheService.putCachedObject("PageHiddenCache", projectPath.getProjectPathString(), new HashSet());
      }
    }
    return hiddenPagesSet;
  }

  public DataList processRows(DataList dataList)
  {
    // Builds a new list instead of removing from the input and keeps the original column names;
    // rows must be PageRow instances for the check below.
    DataList newDataList = new PageList();
    newDataList.setColumnNames(dataList.getColumnNames());

    Iterator iterator = dataList.iterator();
    while (iterator.hasNext()) {
      DataRow dataRow = (DataRow)iterator.next();
      if (protectedProcessRow(dataRow)) {
        newDataList.add(dataRow);
      }
    }
    return newDataList;
  }

  private boolean protectedProcessRow(DataRow dataRow)
  {
    String pagePath = ((PageRow)dataRow).getPath().getFolderPathString();
    if (mHiddenPagesCachedSet.contains(pagePath)) {
      return false;
    }

    if (hasAncestorsHidden(pagePath)) {
      return false;
    }
    return true;
  }

  private boolean hasAncestorsHidden(String pagePath)
  {
    // Tests each proper prefix of the dot-separated path, shortest first, but not the full path,
    // which the caller already checked; for "x.y.z" it tests "x" then "x.y". A path with no dot
    // tests nothing and returns false.
    String[] pagePaths = (pagePath.split("\\."));
    String pagePathToCheck = pagePaths[0];
    for (int i = 0; i < pagePaths.length - 1; i++) {
      if (mHiddenPagesCachedSet.contains(pagePathToCheck)) {
        return true;
      }
      pagePathToCheck = pagePathToCheck + "." + pagePaths[i+1];
    }
    return false;
  }

  /**
   * Get ProjectPathsToQuery
   * @param projectPaths the projects to check against the cache
   * @return the projects whose hidden pages are not cached
   */
  private ProjectPath[] getProjectsToQuery(ProjectPath[] projectPaths)
  {
    mHiddenPagesCachedSet = new HashSet();
    List projectPathToQuery = new ArrayList();

    CacheService cacheService = ServiceUtil.getCacheService();
    // projectPaths must not be null. A cached set, even an empty one, is merged into the filter; a
    // missing entry queues the project for the database query.
    for (int i=0; i<projectPaths.length;i++) {
      ProjectPath projectPath = projectPaths[i];
      Set hiddenPageSet = (Set) cacheService.getCachedObject("PageHiddenCache", projectPath.getPathString());

      if (hiddenPageSet != null) {
        mHiddenPagesCachedSet.addAll(hiddenPageSet);
      }
      else {
        projectPathToQuery.add(projectPath);
      }
    }
    return (ProjectPath[]) projectPathToQuery.toArray(new ProjectPath[0]);
  }

}
