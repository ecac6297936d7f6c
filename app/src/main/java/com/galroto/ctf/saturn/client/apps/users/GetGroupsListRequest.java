/*
 * Carries the input of the group list command: sort criteria, filter criteria keyed by group
 * field, and an offset and limit for paging.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

public class GetGroupsListRequest {

    /**
     * The sort helper receives the criteria in this list's order.
     */
    private List<SortElement<SimpleGroupField>> mSort;

    /**
     * As a map, this holds at most one filter element per group field.
     */
    private Map<SimpleGroupField, FilterElement<?>> mFilter;

    /**
     * Both are primitive ints, so they default to zero when never set.
     */
    private int mOffset;
    private int mLimit;

    public List<SortElement<SimpleGroupField>> getSort() {
        return mSort;
    }

    public void setSort(List<SortElement<SimpleGroupField>> sort) {
        this.mSort = sort;
    }

    public Map<SimpleGroupField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    public void setFilter(Map<SimpleGroupField, FilterElement<?>> filter) {
        this.mFilter = filter;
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
