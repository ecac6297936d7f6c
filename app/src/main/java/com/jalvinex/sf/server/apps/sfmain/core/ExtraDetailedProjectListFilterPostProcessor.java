/*
 * Decides for each extra-detailed project row whether it stays in the result, using filters looked
 * up by field name in mFieldNameFilterMap. The date, numeric and boolean filters must all pass,
 * and at least one of the category, title or description string filters must match. Category text
 * is built from the titles of a category's ancestor folders, fetched from the core service and
 * cached for each category path for the life of this instance, so rows that share a category cost
 * one lookup.
 */
package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.core.service.CoreService;
import com.jalvinex.sf.common.filter.BooleanFilter;
import com.jalvinex.sf.common.filter.DateFilter;
import com.jalvinex.sf.common.filter.NumericFilter;
import com.jalvinex.sf.common.filter.PostProcessorFilter;
import com.jalvinex.sf.common.filter.StringFilter;
import com.jalvinex.sf.server.common.querygenerator.AbstractFilterPostProcessor;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectRow;
import com.jalvinex.sf.server.services.core.PathList;
import com.jalvinex.sf.server.services.core.PathRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class ExtraDetailedProjectListFilterPostProcessor extends AbstractFilterPostProcessor {

    /** Cache of category titles keyed by category path */
    private Map mCategoryTitles;

    /**
     * The cache starts empty and grows by one entry for each new category path met during
     * matching.
     */
    public ExtraDetailedProjectListFilterPostProcessor(PostProcessorFilter postProcessorFilter) {
        super(postProcessorFilter);
        mCategoryTitles = new HashMap();
    }

    protected boolean protectedProcessRow(DataRow dataRow) {
        ExtraDetailedProjectRow projectRow = (ExtraDetailedProjectRow) dataRow;

        // Get filters
        DateFilter lastActivityFilter = (DateFilter) mFieldNameFilterMap.get("lastActivity");
        NumericFilter activityRankingFilter = (NumericFilter) mFieldNameFilterMap.get("activityRanking");
        NumericFilter projectMemberFilter = (NumericFilter) mFieldNameFilterMap.get("memberCount");
        NumericFilter downloadCount = (NumericFilter) mFieldNameFilterMap.get("aggregateDownloadCount");
        BooleanFilter hasPublicPackage = (BooleanFilter) mFieldNameFilterMap.get("hasPublicPackage");
        StringFilter categoryFilter = (StringFilter) mFieldNameFilterMap.get("categories");

        StringFilter titleFilter = (StringFilter) mFieldNameFilterMap.get("title");
        StringFilter descriptionFilter = (StringFilter) mFieldNameFilterMap.get("description");

        // Generate list of category titles for filtering
        CoreService coreService = ServiceUtil.getCoreService();
        FolderPath[] categories = projectRow.getCategories();
        boolean categoryMatch = false;
        // An empty category array leaves categoryMatch false, so such a row can pass only on its
        // title or description.
        for (int i = 0; i < categories.length; i++) {
            FolderPath category = categories[i];
            String thisCategoryTitles;
            if (mCategoryTitles.containsKey(category)) {
                thisCategoryTitles = (String) mCategoryTitles.get(category);
            } else {
                // Ancestor titles are joined with a trailing space after each one; for example,
                // ancestors titled Games and Puzzle give the string "Games Puzzle ".
                PathList paths = coreService.listFolderAncestors(category, new UserSessionKey[0]);
                StringBuffer categoryTitlesBuffer = new StringBuffer();
                for (Iterator iter = paths.iterator(); iter.hasNext();) {
                    PathRow pathRow = (PathRow) iter.next();
                    categoryTitlesBuffer.append(pathRow.getTitle());
                    categoryTitlesBuffer.append(" ");
                }
                thisCategoryTitles = categoryTitlesBuffer.toString();
                mCategoryTitles.put(category, thisCategoryTitles);
            }
            // The loop stops at the first category that matches, so later categories of this row
            // are neither looked up nor cached.
            categoryMatch = applyStringFilter(thisCategoryTitles, categoryFilter);
            if (categoryMatch) {
                break;
            }
        }
        // Title and description are tested even when a category already matched; the three results
        // are combined with OR below.
        boolean titleMatch = applyStringFilter(projectRow.getTitle(), titleFilter);
        boolean descriptopnMatch = applyStringFilter(projectRow.getDescription(), descriptionFilter);

        // If this row passes the filter, include it in the result set
        if (applyDateFilter(projectRow.getLastActivity(), lastActivityFilter) &&
                applyNumericFilter(projectRow.getActivityRanking(), activityRankingFilter) &&
                applyNumericFilter(projectRow.getMemberCount(), projectMemberFilter) &&
                applyNumericFilter(new Integer(projectRow.getAggregateDownloadCount()), downloadCount) &&
                applyBooleanFilter(projectRow.getHasPublicPackage(), hasPublicPackage) && 
                ( categoryMatch || titleMatch || descriptopnMatch ) ) {
            return true;
        } else {
            return false;
        }
    }
}
