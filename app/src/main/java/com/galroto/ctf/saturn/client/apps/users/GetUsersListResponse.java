/*
 * Result of GetUsersList: one page of SimpleUser entries plus the total match count.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public final class GetUsersListResponse {

	private List<SimpleUser> mUsers;

	private int mCount;

	public List<SimpleUser> getUsers() {
		return mUsers;
	}

	/**
	 * Pairs with getUsers despite the different name; both work on mUsers.
	 */
	public void setUserList(List<SimpleUser> users) {
		mUsers = users;
	}

	public void setCount(int count) {
		this.mCount = count;
	}

	public int getCount() {
		return mCount;

	}
}
