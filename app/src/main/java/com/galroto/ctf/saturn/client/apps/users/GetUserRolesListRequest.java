/*
 * Input for GetUserRolesList: the target username, sort keys, a filter map keyed by UserRoleField,
 * and offset and limit handed to PaginationHelper.
 */
package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

public class GetUserRolesListRequest {
    private String                                mUsername;

    private List<SortElement<ProjectRoleInfoField>> mSort;

    /**
     * A Roles entry holding a list of the strings directRoles, inheritedRoles and siteWideRoles
     * picks the role kinds. GetUserRolesList removes that entry from this map while executing.
     */
    private Map<UserRoleField, FilterElement<?>>  mFilter;

    private int                                   mOffSet;

    private int                                   mLimit;

    public String getUsername() {
        return mUsername;
    }

    public void setUsername(String username) {
        mUsername = username;
    }

    public List<SortElement<ProjectRoleInfoField>> getSort() {
        return mSort;
    }

    public void setSort(List<SortElement<ProjectRoleInfoField>> sort) {
        mSort = sort;
    }

    public Map<UserRoleField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    public void setFilter(Map<UserRoleField, FilterElement<?>> filter) {
        mFilter = filter;
    }

    public int getOffSet() {
        return mOffSet;
    }

    public void setOffSet(int offSet) {
        mOffSet = offSet;
    }

    public int getLimit() {
        return mLimit;
    }

    public void setLimit(int limit) {
        mLimit = limit;
    }

}
