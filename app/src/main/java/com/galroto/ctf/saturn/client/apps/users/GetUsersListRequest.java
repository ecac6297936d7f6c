/*
 * Holds the paging, filter and sort inputs that GetUsersList reads from a users list request.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

public class GetUsersListRequest {
    /**
     * Passed unchanged to the sort helper, which is called only when some users match.
     */
    private List<SortElement<SimpleUserField>> mSort;
    /**
     * Keys are SimpleUserField values; the map goes straight to the filter helper.
     */
    private Map<SimpleUserField, FilterElement<?>> mFilter;
    /**
     * Offset and limit feed the skip and limit calls on the users query.
     */
    private int mOffSet;
    private int mLimit;
    
    
	public List<SortElement<SimpleUserField>> getSort() {
		return mSort;
	}
	public void setSort(List<SortElement<SimpleUserField>> sort) {
		this.mSort = sort;
	}
	public Map<SimpleUserField, FilterElement<?>> getFilter() {
		return mFilter;
	}
	public void setFilter(Map<SimpleUserField, FilterElement<?>> filter) {
		this.mFilter = filter;
	}
	public int getOffSet() {
		return mOffSet;
	}
	public void setOffSet(int offSet) {
		this.mOffSet = offSet;
	}
	public int getLimit() {
		return mLimit;
	}
	public void setLimit(int limit) {
		this.mLimit = limit;
	}
	
    

}
