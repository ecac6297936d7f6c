package com.jalvinex.sf.server.apps.sfmain.core;

import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.common.util.FolderPathComparator;
import com.jalvinex.sf.server.common.querygenerator.AbstractPostProcessor;
import com.jalvinex.sf.server.common.querygenerator.PostProcessor;
import com.jalvinex.sf.server.common.querygenerator.Query;
import com.jalvinex.sf.server.common.querygenerator.QueryConstants;
import com.jalvinex.sf.server.common.querygenerator.clause.EqualityClause;
import com.jalvinex.sf.server.common.querygenerator.element.FieldElement;
import com.jalvinex.sf.server.fields.categorization.CategoryLinkFields;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.core.DataRow;
import com.jalvinex.sf.server.services.core.ExtraDetailedProjectRow;
import com.jalvinex.sf.server.services.core.GenericDataList;
import com.jalvinex.sf.server.services.core.GenericDataRow;
import com.jalvinex.sf.server.services.core.ProjectActivityRow;
import com.jalvinex.sf.server.services.frs.PackageList;
import com.jalvinex.sf.server.services.frs.PackageRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Adds category, activity, FRS file date and download data to each row. It drops repeated rows for
 * a project and rows that fail the category filter.
 */
public class ExtraDetailedProjectListPostProcessor extends AbstractPostProcessor {

    /** Map of ProjectId objects to SortedSet of categories (canonical project paths) */
    private Map mProjectIdCatMap;

    /** Map of ProjectId objects to ProjectActivity objects */
    private Map mProjectActivityMap;

    /** Map of ProjectId objects to last modified date of it's files in FRS */
    private Map mProjectLatestFrsFileModDateMap;

    /** Map of ProjectId objects to list consisting of a PackageList object and aggregate downloads of all packages in that list */
    private Map mDownloadsMap;

    /** List of categories (FolderPath objects) to filter on */
    private List mCategoryFilterList;

    /** Project IDs already processed, new IDs will be added as processing occurs */
    private Set mAlreadyProcessedProjectsSet;

    /** Path used when searching for projects related to a specific project type category */
    private FolderPath mCategoryPath;
    
    /**
     * Counts rows in the current category before the category filter runs, so rows the filter
     * drops are still counted.
     */
    private int mNumberProjectsInCurrentCategory = 0;

    private ExtraDetailedProjectListPostProcessor() {
    }

    // creates a ExtraDetailedProjectListPostProcessor with null nextChain and the properties
    // passed in
    public ExtraDetailedProjectListPostProcessor(FolderPath categoryPath, FolderPath[] categoryFilters) {
        // Uses a null next chain.
        this(categoryPath, categoryFilters, null);
    }

    /**
     * 
     * Public constructor sets the chain and initialized categoryFilters, projectIdCatMap
     * 
     * @param categoryPath
     * @param categoryFilters
     * @param nextChain
     */
    public ExtraDetailedProjectListPostProcessor(FolderPath categoryPath, FolderPath[] categoryFilters,
            PostProcessor nextChain) {
        super(nextChain);
        // initialize does not read mCategoryPath, so assigning the path afterwards is fine.
        initialize(categoryFilters);
        mCategoryPath = categoryPath;
    }

    /**
     * Initializes this object from the filter specified in the constructor
     * 
     * @param categoryFilters
     *            the filter specified in the post processor factory method
     */
    private void initialize(FolderPath[] categoryFilters) {
        // Get project, category list map
        mProjectIdCatMap = getProjectCategoryMap();

        // Handle filters
        mCategoryFilterList = categoryFilters == null ? null : Arrays.asList(categoryFilters);

        // Get project activity and downloads data for quick lookup
        StatisticsService statisticsService = ServiceUtil.getStatisticsService();
        mProjectActivityMap = statisticsService.getCachedProjectActivityMap(new UserSessionKey[0]);

        // Each value is a two-element list: [PackageList, Integer aggregate downloads].
        mDownloadsMap = new HashMap();

        mAlreadyProcessedProjectsSet = new HashSet();

        mProjectLatestFrsFileModDateMap = new HashMap();

        // A permission denial ends FRS loading without failing construction; whatever was loaded
        // before it stays.
        try {
            FrsService frsService = ServiceUtil.getFrsService();
            // Populate the map of project ids, and latest frs file modification date
            mProjectLatestFrsFileModDateMap = frsService.getCachedProjectFrsFileLastestModDateMap(new UserSessionKey[0]);

            // List of public packages
            PackageList publishedPackageList = frsService.listPublishedPackages(new UserSessionKey[0]);
            for (Iterator it = publishedPackageList.iterator(); it.hasNext();) {
                PackageRow packageRow = (PackageRow) it.next();
                ProjectKey projectId = packageRow.getProjectId();
                List packageInfo = (List) mDownloadsMap.get(projectId);
                // The first package seen for a project creates its entry with an empty list and a
                // zero count.
                if (packageInfo == null) {
                    packageInfo = new ArrayList();
                    packageInfo.add(new PackageList());
                    packageInfo.add(new Integer(0));
                    mDownloadsMap.put(projectId, packageInfo);
                }
                PackageList projectPackageList = (PackageList) packageInfo.get(0);
                Integer projectPackageAggregateCount = (Integer) packageInfo.get(1);
                projectPackageList.add(packageRow);
                // Integer is immutable, so the sum replaces element 1. Downloads of 5 and 7 give
                // 12.
                Integer newCount = new Integer(projectPackageAggregateCount.intValue() + packageRow.getDownloaded());
                packageInfo.set(1, newCount);
            }
        } catch (RBACPermissionDeniedException e) {
            // Ignored
        } catch (PermissionDeniedException e) {
            // Ignored
        }
    }

    /**
     * Processes data rows to look up additional fields.
     * 
     * @param dataRow
     *            data row that has already been processed by the filtering post processor
     * @return true if the row should even be included in the query result
     */
    protected boolean protectedProcessRow(DataRow dataRow) {
        // Returns false for a repeat row of a project, and for a project whose categories lack any
        // filter category.
        ExtraDetailedProjectRow extraDetailedProjectRow = (ExtraDetailedProjectRow) dataRow;
        ProjectKey projectKey = extraDetailedProjectRow.getId();

        // Only the first row per project is kept. The key is recorded before filtering, so a
        // filtered-out project is not evaluated again by this instance.
        if (mAlreadyProcessedProjectsSet.contains(projectKey)) {
            // we have already processed the rows for this project, get out.
            return false;
        } else {
            mAlreadyProcessedProjectsSet.add(projectKey);
        }
        SortedSet categorySet = (SortedSet) mProjectIdCatMap.get(projectKey);

        // Include in result set even if not refreshed, provide reasonable default values
        // Set last activity dates based on the data retrieved from the statistics service
        ProjectActivityRow projectActivityRow = (ProjectActivityRow) mProjectActivityMap.get(projectKey);
        // With no statistics, the row stays in, using now as last activity and 0.0 ranking.
        if (projectActivityRow == null) {
            projectActivityRow = new ProjectActivityRow();
            projectActivityRow.setDateLastModified(new Date());
            projectActivityRow.setActivityRanking(new Float(0.0));
            projectActivityRow.setProjectId(projectKey);
        }
        extraDetailedProjectRow.setLastActivity(projectActivityRow.getDateLastModified());

        // Set last FRS File modification date
        Date lastFileModDate = (Date) mProjectLatestFrsFileModDateMap.get(projectKey);
        // Without an FRS file date, the row's field is left untouched.
        if (lastFileModDate != null) {
            extraDetailedProjectRow.setLastFrsFileModDate(lastFileModDate);
        }

        List packageInfo = (List) mDownloadsMap.get(projectKey);
        if (packageInfo != null) {
            PackageList<PackageRow> packageList = (PackageList<PackageRow>) packageInfo.get(0);
            extraDetailedProjectRow.setPackageDownloads(packageList.toArray(new PackageRow[packageList.size()]));
            extraDetailedProjectRow.setHasPublicPackage(packageList.size() > 0 ? true : false);
            Integer projectAggregateDownloadCount = (Integer) packageInfo.get(1);
            extraDetailedProjectRow.setAggregateDownloadCount(projectAggregateDownloadCount);
        } else {
            // A project with no published packages reports zero downloads.
            extraDetailedProjectRow.setAggregateDownloadCount(0);
        }

        // Determine category paths and whether the project is in the current category
        FolderPath[] categoryPaths = new FolderPath[0];
        extraDetailedProjectRow.setIsInCurrentCategory(false);
        if (categorySet != null) {
            categoryPaths = (FolderPath[]) categorySet.toArray(new FolderPath[0]);
            if (categorySet.contains(mCategoryPath)) {
                extraDetailedProjectRow.setIsInCurrentCategory(true);
                mNumberProjectsInCurrentCategory++;
            }
        }

        // Filter if applicable
        if (mCategoryFilterList != null && (categorySet == null ? !mCategoryFilterList.isEmpty() : !categorySet.containsAll(mCategoryFilterList))) {
            return false;
        }

        // Categories are set only on rows that pass the filter.
        extraDetailedProjectRow.setCategories(categoryPaths);

        extraDetailedProjectRow.setActivityRanking(projectActivityRow.getActivityRanking());

        return true;
    }

    /**
     * Executes query on CategoryLink table to get Map of ProjectId objects to SortedSet of categories (FolderPath
     * objects) ordered by FolderPathComparator
     * 
     * @return the map
     */
    private static Map getProjectCategoryMap() {
        // Setup query
        Query query = new Query();
        CategoryLinkFields catLinkFields = new CategoryLinkFields();
        FieldElement projectIdElement = query.addMember(catLinkFields.project().id(), "projectId");
        FieldElement catPathElement = query.addMember(catLinkFields.extensionItem().folder().path(), "categoryPath");
        FieldElement linkDeletedElement = query.addMember(catLinkFields.extensionItem().deleted(), "linkDeleted");

        // Exclude deleted links and execute query
        query.addWhere(new EqualityClause(linkDeletedElement, EqualityClause.EQUALS, QueryConstants.BOOLEAN_FALSE));
        query.addSelect(projectIdElement);
        query.addSelect(catPathElement);
        GenericDataList catLinkList = (GenericDataList) query.execute();

        // Create Map of ProjectId objects to SortedSet of categories
        Map projectIdCatMap = new HashMap();
        for (Iterator iterator = catLinkList.iterator(); iterator.hasNext();) {
            GenericDataRow dataRow = (GenericDataRow) iterator.next();
            ProjectKey projectKey = (ProjectKey) dataRow.get(0);
            String categoryPathString = (String) dataRow.get(1);
            FolderPath categoryPath = new FolderPath(ProjectPath.PROJECTS_BRANCH, categoryPathString);

            TreeSet categorySet = (TreeSet) projectIdCatMap.get(projectKey);
            if (categorySet == null) {
                // The set is ordered by FolderPathComparator; paths it sees as equal are stored
                // once.
                categorySet = new TreeSet(new FolderPathComparator());
                projectIdCatMap.put(projectKey, categorySet);
            }
            categorySet.add(categoryPath);
        }

        return projectIdCatMap;
    }

    /**
     * Reflects only the rows processed so far.
     */
    public int getNumberProjectsInCurrentCategory() {
        return mNumberProjectsInCurrentCategory;
    }
}
