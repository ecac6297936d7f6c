/*
 * Carries the sort keys, per-field filters and paging window for the full project listing. Each
 * part is handed to its matching helper by the list command.
 */
package com.galroto.ctf.saturn.client.apps.project;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;
import com.galroto.ctf.saturn.client.apps.users.ProjectInfoField;

import java.util.List;
import java.util.Map;

public class ListAllProjectsRequest {

    /**
     * Read by the sort helper, which reorders the whole result before paging.
     */
    private List<SortElement<ProjectInfoField>> mSort;

    private Map<ProjectInfoField, FilterElement<?>> mFilter;

    /**
     * Offset and limit default to zero when not set, and both go unchanged to the pagination
     * helper.
     */
    private int mOffset;
    private int mLimit;

    public List<SortElement<ProjectInfoField>> getSort() {
        return mSort;
    }

    public void setSort(List<SortElement<ProjectInfoField>> sort) {
        mSort = sort;
    }

    public Map<ProjectInfoField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    public void setFilter(Map<ProjectInfoField, FilterElement<?>> filter) {
        mFilter = filter;
    }

    public int getOffset() {
        return mOffset;
    }

    public void setOffset(int offset) {
        mOffset = offset;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

}
