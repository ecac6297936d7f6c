/*
 * Keeps a user list sorted by a chosen column, sorting at construction and again only when a
 * different non-empty column is requested, with id breaking ties. checkSortBy is a separate static
 * check that accepts only id, username, fullName and dateCreated.
 */
package com.galroto.ctf.rest.foundation;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;
import com.jalvinex.sf.server.services.user.UserList;

import java.util.Map;

public class SortableUserList {

    private String sortBy;
    private UserList userList;

    public SortableUserList(String sortBy, UserList userList) {
        this.sortBy = sortBy;
        this.userList = userList;
        sort();
    }

    /**
     * For example, a list sorted by username and asked for dateCreated is re-sorted by
     * dateCreated, then by id. Asked for username again, it is returned without sorting.
     */
    public UserList getUserList(String sortBy){
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)){
            this.sortBy = sortBy;
            sort();
        }
        return this.userList;
    }

    public String getSortby(){
        return sortBy;
    }


    public boolean isListFor(Map<String, String> parameters) {
        return true;
    }

    private void sort() {
        DataListSorter sorter = new DataListSorter();
        DataListComparator sortByComparator = new ColumnComparator(sortBy, true);
        sorter.addComparator(sortByComparator);
        if (!sortBy.equals("id")) {
            DataListComparator idComparator = new ColumnComparator("id", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(userList);
    }

    /**
     * Names are compared case-sensitively, so FullName is rejected with
     * InvalidColumnNameException.
     */
    public static void checkSortBy(String sortBy) throws SfSystemException{
        if (StringUtil.isEmpty(sortBy) ||
            !( sortBy.equals("id") ||
               sortBy.equals("username") ||
               sortBy.equals("fullName") ||
               sortBy.equals("dateCreated")
             )){
            throw new InvalidColumnNameException(sortBy);
        }
    }
}
