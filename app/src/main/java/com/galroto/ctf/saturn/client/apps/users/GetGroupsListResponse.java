/*
 * Holds one page of groups plus the total count of matched groups across all pages. The list
 * setter is named setGroupList, while its getter is getGroups.
 */
package com.galroto.ctf.saturn.client.apps.users;

import java.util.List;

public final class GetGroupsListResponse {

    private List<SimpleGroup> mGroups;
    private int mCount;

    public List<SimpleGroup> getGroups() {
        return mGroups;
    }

    public void setGroupList(List<SimpleGroup> groups) {
        mGroups = groups;
    }

    public int getCount() {
        return mCount;
    }

    public void setCount(int count) {
        mCount = count;
    }
}
