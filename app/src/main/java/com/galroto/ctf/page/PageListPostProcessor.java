package com.galroto.ctf.page;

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
 * Filters page rows whose own folder path, or any ancestor path, is hidden. Hidden paths come from
 * the per-project "PageHiddenCache" entries, and only projects without an entry are queried.
 */
public class PageListPostProcessor {

    private Set mHiddenPagesCachedSet;

    public PageListPostProcessor(ProjectPath[] projectPaths) {
        // getProjectsToQuery must run first because it creates mHiddenPagesCachedSet, which the
        // query below then extends. When every project is cached it returns an empty array and no
        // query runs.
        ProjectPath[] projectPathsToQuery = getProjectsToQuery(projectPaths);
        if (projectPathsToQuery != null && projectPathsToQuery.length > 0) {
            getHiddenPagesNotCached(mHiddenPagesCachedSet, projectPathsToQuery);
        }
    }

    public void getHiddenPagesNotCached(Set hiddenPagesCachedSet,
                                        ProjectPath[] projectPaths) {

        PageFields pageFields = new PageFields();
        Query subPagesQuery = new Query();
        FieldElement projectPathField = subPagesQuery.addMember(pageFields
                .extensionFolder().project().path(), "projectPathString");
        FieldElement pagePath = subPagesQuery.addMember(pageFields
                .extensionFolder().path(), "pathString");
        FieldElement pageDeleted = subPagesQuery.addMember(pageFields
                .extensionFolder().deleted(), "deleted");
        FieldElement visibleField = subPagesQuery.addMember(pageFields
                .visible(), "visible");

        // In case a specific project is sent then we only have to add the pages
        // that belongs to
        // the project
        if (projectPaths != null) {
            OrCombiner projectCombiner = new OrCombiner();
            for (int i = 0; i < projectPaths.length; i++) {
                ProjectPath projectPath = projectPaths[i];
                projectCombiner.add(new EqualityClause(projectPathField,
                        EqualityClause.EQUALS, projectPath
                                .getProjectPathString()));
            }
            subPagesQuery.addWhere(projectCombiner);
        }
        subPagesQuery.addWhere(new EqualityClause(pageDeleted,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // Selects pages that are not visible, i.e. the hidden ones, among non-deleted folders.
        subPagesQuery.addWhere(new EqualityClause(visibleField,
                EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        // The results needs to be sorted by projectPath so we can compare with
        // the previous one
        // to know when we have to generate a new cache entry
        subPagesQuery.addOrderByColumn(projectPathField);

        // Just add the ProjectPath and the Path for the hidden pages to the
        // select
        subPagesQuery.addSelect(projectPathField);
        subPagesQuery.addSelect(pagePath);

        // Each row is an Object[] of {project path, page path}, in the order of the two addSelect
        // calls above.
        List hiddenPages = subPagesQuery.selectMultiple(null);
        // The caller's set receives the new paths and then becomes the instance set used by
        // processRows.
        hiddenPagesCachedSet.addAll(populateCache(hiddenPages, projectPaths));
        mHiddenPagesCachedSet = hiddenPagesCachedSet;
    }

    /**
     * Groups the rows per project, caches each group under its project path, and returns the union
     * of all groups. Relies on rows sorted by project path; unsorted rows would split a project
     * into several groups, each overwriting the last. Example: (p1,a), (p1,b), (p2,c) caches p1 ->
     * {a,b}, p2 -> {c} and returns {a,b,c}.
     */
    private Set populateCache(List hiddenPages, ProjectPath[] projectPaths) {
        String currentPath = null;
        Set hiddenPagesSet = new HashSet();
        Set hiddenPageSetPerProject = new HashSet();
        Set projectPathWithHiddenPages = new HashSet();
        CacheService cacheService = ServiceUtil.getCacheService();

        for (Iterator iterator = hiddenPages.iterator(); iterator.hasNext();) {
            Object[] object = (Object[]) iterator.next();
            String projectPath = (String) object[0];
            String pagePath = (String) object[1];

            if (!projectPath.equals(currentPath) && currentPath != null) {
                // This is a different projectPath so we have to register
                // all hiddenPages to the previous one
                cacheService.putCachedObject("PageHiddenCache", currentPath,
                        hiddenPageSetPerProject);
                hiddenPagesSet.addAll(hiddenPageSetPerProject);
                hiddenPageSetPerProject = new HashSet();

            }

            if (!projectPath.equals(currentPath)) {
                // This is a new projectPath so we register it for later
                currentPath = projectPath;
                projectPathWithHiddenPages.add(projectPath);
            }

            // Finally we add the pagePath to the existing set
            hiddenPageSetPerProject.add(pagePath);

        }

        // Finally we add the resting pages that we have not added in the loop
        hiddenPagesSet.addAll(hiddenPageSetPerProject);
        // The guard skips the write when there were no rows at all.
        if (currentPath != null) {
            cacheService.putCachedObject("PageHiddenCache", currentPath,
                    hiddenPageSetPerProject);
        }

        // Projects without hidden pages get an empty cache entry so the
        // query is not repeated for them next time
        for (int i = 0; i < projectPaths.length; i++) {
            ProjectPath projectPath = projectPaths[i];
            if (!projectPathWithHiddenPages.contains(projectPath
                    .getProjectPathString())) {
                cacheService.putCachedObject("PageHiddenCache", projectPath
                        .getProjectPathString(), new HashSet());
            }
        }

        return hiddenPagesSet;
    }

    public DataList processRows(DataList dataList) {
        // Builds a new list with the same columns; kept rows keep their input order.
        DataList newDataList = new PageList();
        newDataList.setColumnNames(dataList.getColumnNames());
        for (Iterator iterator = dataList.iterator(); iterator.hasNext();) {
            DataRow dataRow = (DataRow) iterator.next();
            if (protectedProcessRow(dataRow)) {
                newDataList.add(dataRow);
            }
        }
        return newDataList;
    }

    private boolean protectedProcessRow(DataRow dataRow) {
        PageRow pageRow = (PageRow) dataRow;

        String pagePath = pageRow.getPath().getFolderPathString();

        // If this page is directly the one hidden we remove it from the result
        if (mHiddenPagesCachedSet.contains(pagePath)) {
            return false;
        }
        // If this page does not contain a parent that is hidden we include it
        return !hasAncestorsHidden(pagePath);

    }

    private boolean hasAncestorsHidden(String pagePath) {
        // Checks every ancestor prefix of the dotted path, excluding the page itself
        String[] pagePaths = pagePath.split("\\.");
        // Example: "a.b.c" checks "a" then "a.b". A path without dots has no ancestors, so the
        // loop does not run and false is returned.
        String pagePathToCheck = pagePaths[0];
        for (int i = 0; i < pagePaths.length - 1; i++) {
            if (mHiddenPagesCachedSet.contains(pagePathToCheck)) {
                return true;
            }
            pagePathToCheck = pagePathToCheck + "." + pagePaths[i + 1];
        }
        return false;
    }

    private ProjectPath[] getProjectsToQuery(ProjectPath[] projectPaths) {
        // Collects the hidden pages already cached per project; projects
        // without a cache entry are returned so they can be queried
        mHiddenPagesCachedSet = new HashSet();
        List projectPathToQuery = new ArrayList();
        CacheService cacheService = ServiceUtil.getCacheService();
        for (int i = 0; i < projectPaths.length; i++) {
            ProjectPath projectPath = projectPaths[i];
            Set hiddenPageSet = (Set) cacheService.getCachedObject(
                    "PageHiddenCache", projectPath.getPathString());
            if (hiddenPageSet != null) {
                mHiddenPagesCachedSet.addAll(hiddenPageSet);
            } else {
                // We need to query this projectPath
                projectPathToQuery.add(projectPath);
            }

        }
        // Empty when every project already has a cache entry, including an empty one.
        return (ProjectPath[]) projectPathToQuery.toArray(new ProjectPath[0]);
    }

}
