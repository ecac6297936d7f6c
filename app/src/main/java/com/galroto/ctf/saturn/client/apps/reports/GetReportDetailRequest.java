/*
 * Holds the options GetReportDetail reads: sort order, client filters, paging window, project path
 * and whether to leave out table reports.
 */
package com.galroto.ctf.saturn.client.apps.reports;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

public class GetReportDetailRequest {

    /**
     * Sort elements are applied by the sort helper, and only when at least one report matched.
     */
    private List<SortElement<SimpleReportDetailField>> mSort;
    
    /**
     * Client filters keyed by the client-side field; they narrow results after the server-side
     * visibility, license and feature filters.
     */
    private Map<SimpleReportDetailField, FilterElement<?>> mFilter;
    
    /**
     * Number of matching reports to skip.
     */
    private int mOffSet;
    
    /**
     * Maximum number of reports returned in the page.
     */
    private int mLimit;
    
    /**
     * Used both for the permission check and to resolve the project key; a path with no key leaves
     * results without a project filter.
     */
    private String mProjectPath;
    
    /**
     * When true, reports in the table-report category are filtered out before counting.
     */
    private boolean mExcludeTableReports;

    public List<SortElement<SimpleReportDetailField>> getSort() {
        return mSort;
    }

    public void setSort(List<SortElement<SimpleReportDetailField>> sort) {
        mSort = sort;
    }

    public Map<SimpleReportDetailField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    public void setFilter(Map<SimpleReportDetailField, FilterElement<?>> filter) {
        mFilter = filter;
    }

    public int getOffSet() {
        return mOffSet;
    }

    public void setOffSet(int offSet) {
        mOffSet = offSet;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

    public String getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
    }
    
    public boolean isExcludeTableReports() {
        return mExcludeTableReports;
    }

    public void setExcludeTableReports(boolean excludeTableReports) {
        this.mExcludeTableReports = excludeTableReports;
    }
}
