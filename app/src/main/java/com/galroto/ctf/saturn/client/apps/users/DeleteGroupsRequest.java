package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;

import java.util.List;
import java.util.Map;

import javax.enterprise.context.Dependent;

/**
 * Input for DeleteGroups. mSelectAll changes how mGroups is read.
 */
@Dependent
public class DeleteGroupsRequest {

    /**
     * Group GUIDs to delete, or to keep when mSelectAll is true.
     */
    private List<String> mGroups;

    /**
     * Read only when mSelectAll is true, to choose which groups are listed for deletion.
     */
    private Map<SimpleGroupField, FilterElement<?>> mFilter;

    private boolean mSelectAll;

    /**
     * @return the groups
     */
    public List<String> getGroups() {
        return mGroups;
    }

    /**
     * @param pGroups
     *            the groups to set
     */
    public void setGroups(List<String> pGroups) {
        mGroups = pGroups;
    }

    /**
     * @return the filter
     */
    public Map<SimpleGroupField, FilterElement<?>> getFilter() {
        return mFilter;
    }

    /**
     * @param pFilter
     *            the filter to set
     */
    public void setFilter(Map<SimpleGroupField, FilterElement<?>> pFilter) {
        mFilter = pFilter;
    }

    /**
     * @return the selectAll
     */
    public boolean getSelectAll() {
        return mSelectAll;
    }

    /**
     * @param pSelectAll
     *            the selectAll to set
     */
    public void setSelectAll(boolean pSelectAll) {
        mSelectAll = pSelectAll;
    }
}
