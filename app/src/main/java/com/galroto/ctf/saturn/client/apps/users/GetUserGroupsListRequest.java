/*
 * Request bean for GetUserGroupsList: whose groups to list, how to filter and sort them, and which
 * page to return.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

/**
 * User object for GetUserGroupsListRequest used to hold GetUserGroupsList data.
 */
public class GetUserGroupsListRequest {
	private String mUsername;
	/**
	 * Sort elements over SimpleGroupField, applied in memory after the groups are fetched.
	 */
	private List<SortElement<SimpleGroupField>> mSort;
	/**
	 * Filter elements keyed by field; this map is converted into the group service query before
	 * fetching.
	 */
	private Map<SimpleGroupField, FilterElement<?>> mFilter;
	/**
	 * Offset and limit are passed unchanged to the pagination helper; when unset, both are zero.
	 */
	private int mOffSet;
	private int mLimit;

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		this.mUsername = username;
	}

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
