/*
 * Input for GetUsersInfo: identifiers read as usernames or guids according to filter "name" or
 * "id"; GetUsersInfo edits the list while executing.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public class GetUsersInfoRequest {
    private List<String> mUserIds;
    private String filter;

    public List<String> getUserIds() {
        return mUserIds;
    }

    public void setUserIds(List<String> userIds) {
        mUserIds = userIds;
    }

    public String getFilter() {
        return filter;
    }

    public void setFilter(String filter) {
        this.filter = filter;
    }

}
