package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

/**
 * Holds the collection of users requests.
 */
public class GetUserRequestsListResponse {
	/**
	 * Holds only the requested page of user requests.
	 */
	private List<UserRequest> mUserRequestList;
	/**
	 * The number of requests that passed the filter, before paging.
	 */
	private int mCount;

	/**
	 * Returns the mUserRequestList.
	 * 
	 * @return list of user requests
	 */
	public List<UserRequest> getUserRequestList() {
		return mUserRequestList;
	}

	/**
	 * @param userRequestList
	 *            to set mUserRequestList.
	 */
	public void setUserRequestList(List<UserRequest> userRequestList) {
		this.mUserRequestList = userRequestList;
	}

	public int getCount() {
		return mCount;
	}

	public void setCount(int count) {
		this.mCount = count;
	}
}
