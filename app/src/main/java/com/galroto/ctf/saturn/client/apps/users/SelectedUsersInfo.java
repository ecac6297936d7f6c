package com.galroto.ctf.saturn.client.apps.users;

import com.galroto.ctf.saturn.client.apps.comparators.FilterElement;

import java.util.List;
import java.util.Map;

/**
 * Selected users for update are passed from the front end to the backend
 * within this structure.<br>
 * Selected users can be defined via multiselection or via a filter.
 * 
 */
public class SelectedUsersInfo {

    /** user selected items */
    private List<String> mUsers;

    /** filter elements */
    private Map<SimpleUserField, FilterElement<?>> mFilter;

    /** any user in user list was selected: filter select all */
    private boolean mSelectAll;

    /**
     * Selected user identifiers
     * @return the users
     */
    public List<String> getUsers() {
        // The held list is returned itself, so changes made by the caller alter this object. It is
        // null until set.
        return mUsers;
    }

    /**
     * Selected user identifiers
     * @param users the users to set
     */
    public void setUsers(List<String> users) {
        // The given list is stored as passed, not copied.
        mUsers = users;
    }

    /**
     * Filter elements which define the selected users
     * @return the filter
     */
    public Map<SimpleUserField, FilterElement<?>> getFilter() {
        // The map holds at most one filter element per SimpleUserField. It is null until set.
        return mFilter;
    }

    /** Filter elements which define the selected users
     * @param filter the filter to set
     */
    public void setFilter(Map<SimpleUserField, FilterElement<?>> filter) {
        // The given map is stored as passed, so later changes to it show through.
        mFilter = filter;
    }

    /**
     * Any user in user list was selected 
     * @return true if all users in user list should be selected 
     */
    public boolean getSelectAll() {
        // This is false unless set, as with any boolean field.
        return mSelectAll;
    }

    /**
     * Any user in user list was selected
     * @param selectAll When selectAll is true, then all users in user list are updated
     */
    public void setSelectAll(boolean selectAll) {
        // This only records the flag. It does not clear or change the users list or the filter.
        mSelectAll = selectAll;
    }

}
