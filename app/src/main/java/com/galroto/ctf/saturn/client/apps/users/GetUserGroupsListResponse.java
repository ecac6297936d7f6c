package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * Holds the collection of SimpleGroup objects.
 */
public final class GetUserGroupsListResponse {
	/**
	 * Holds group objects list.
	 */
	private List<SimpleGroup> mGroups;

	/**
	 * Holds group objects count.
	 */
	private int mCount;

	/**
	 * Returns the mGroups.
	 * 
	 * @return group objects
	 */
	public List<SimpleGroup> getGroups() {
		return mGroups;
	}

	/**
	 * Sets the mGroups.
	 * 
	 * @param groups
	 *            group objects
	 */
	public void setGroupList(List<SimpleGroup> groups) {
		// Holds only the requested page of groups.
		this.mGroups = groups;
	}

	/**
	 * Returns the group count.
	 * 
	 * @return group count
	 */
	public int getCount() {
		return mCount;
	}

	/**
	 * Sets the group count.
	 * 
	 * @param count
	 *            group count
	 */
	public void setCount(int count) {
		// The count is for all matching groups, so it can exceed the size of the group list.
		this.mCount = count;
	}

}
