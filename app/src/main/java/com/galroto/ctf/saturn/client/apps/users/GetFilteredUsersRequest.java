/*
 * Carries the single input of the filtered-users command: a comma-separated string of usernames.
 */
package com.galroto.ctf.saturn.client.apps.users;

public class GetFilteredUsersRequest {

	private String mFilterValues;

	public String getFilterValues() {
		return mFilterValues;
	}

	public void setFilterValues(String filterValues) {
		mFilterValues = filterValues;
	}
}
