/*
 * Request bean for GetUserRequestsList carrying sort, filter and paging options; there is no
 * username, since all pending requests are listed.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

/**
 * User object for GetUserRequestsListRequest used to hold GetUserRequestsList
 * data.
 */
public class GetUserRequestsListRequest {
	private List<SortElement<UserRequestField>> mSort;
	/**
	 * Filter elements keyed by UserRequestField, applied in memory to the converted request list
	 * before sorting.
	 */
	private Map<UserRequestField, FilterElement<?>> mFilter;
	/**
	 * Offset and limit go unchanged to the pagination helper; when unset, both are zero.
	 */
	private int mOffSet;
	private int mLimit;

	public List<SortElement<UserRequestField>> getSort() {
		return mSort;
	}

	public void setSort(List<SortElement<UserRequestField>> sort) {
		this.mSort = sort;
	}

	public int getOffSet() {
		return mOffSet;
	}

	public void setOffSet(int offSet) {
		this.mOffSet = offSet;
	}

	public Map<UserRequestField, FilterElement<?>> getFilter() {
		return mFilter;
	}

	public void setFilter(Map<UserRequestField, FilterElement<?>> filter) {
		this.mFilter = filter;
	}

	public int getLimit() {
		return mLimit;
	}

	public void setLimit(int limit) {
		this.mLimit = limit;
	}

}
