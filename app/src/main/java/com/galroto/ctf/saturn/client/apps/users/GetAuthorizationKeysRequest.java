package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;
import com.galroto.ctf.saturn.client.apps.comparators.SortElement;

import java.util.List;
import java.util.Map;

/**
 * Query for one user's SSH keys, with filter, sort and paging.
 */
public class GetAuthorizationKeysRequest {

    /**
     * The user whose keys are listed. It is also passed to the permission check.
     */
    private String mUsername;
    private List<SortElement<SshKeyField>> mSort;
    private Map<SshKeyField, FilterElement<?>> mFilter;
    /**
     * Offset and limit go to PaginationHelper and apply after filtering and sorting.
     */
    private int mOffSet;
    private int mLimit;

    /**
     * @return the username
     */
    public String getUsername() {
        return mUsername;
    }

    /**
     * @param pUsername
     *            the username to set
     */
    public void setUsername(String pUsername) {
        mUsername = pUsername;
    }

    /**
     * @return the sort
     */
    public List<SortElement<SshKeyField>> getSort() {
        return mSort;
    }

    /**
     * @param pSort
     *            the sort to set
     */
    public void setSort(List<SortElement<SshKeyField>> pSort) {
        mSort = pSort;
    }

    /**
     * @return the filter
     */
    public Map<SshKeyField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    /**
     * @param pFilter
     *            the filter to set
     */
    public void setFilter(Map<SshKeyField, FilterElement<?>> pFilter) {
        mFilter = pFilter;
    }

    /**
     * @return the offSet
     */
    public int getOffSet() {
        return mOffSet;
    }

    /**
     * @param pOffSet
     *            the offSet to set
     */
    public void setOffSet(int pOffSet) {
        mOffSet = pOffSet;
    }

    /**
     * @return the limit
     */
    public int getLimit() {
        return mLimit;
    }

    /**
     * @param pLimit
     *            the limit to set
     */
    public void setLimit(int pLimit) {
        mLimit = pLimit;
    }

}
