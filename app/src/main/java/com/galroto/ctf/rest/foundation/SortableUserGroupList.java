/*
 * Keeps a group list sorted by a chosen column, sorting at construction and re-sorting only when a
 * different non-empty column is requested. id breaks ties, and checkSortBy is a separate static
 * check that accepts only id and fullName.
 */
package com.galroto.ctf.rest.foundation;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;
import com.jalvinex.sf.server.services.group.GroupList;

import java.util.Map;

public class SortableUserGroupList {

    private String sortBy;
    private GroupList list;

    public SortableUserGroupList(String sortBy, GroupList groupList) {
        this.sortBy = sortBy;
        this.list = groupList;
        sort();
    }

    /**
     * With the list held by fullName, an argument of id re-sorts it by id alone. An empty argument
     * or fullName returns it unchanged.
     */
    public GroupList getList(String sortBy){
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)){
            this.sortBy = sortBy;
            sort();
        }
        return this.list;
    }

    public String getSortby(){
        return sortBy;
    }


    /**
     * Ignores its argument and returns true for every map.
     */
    public boolean isListFor(Map<String, String> parameters) {
        return true;
    }

    private void sort() {
        DataListSorter sorter = new DataListSorter();
        DataListComparator sortByComparator = new ColumnComparator(sortBy, true);
        sorter.addComparator(sortByComparator);
        // No id tie-breaker is added when id is already the main column.
        if (!sortBy.equals("id")) {
            DataListComparator idComparator = new ColumnComparator("id", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(list);
    }

    public static void checkSortBy(String sortBy) throws SfSystemException{
        if (StringUtil.isEmpty(sortBy) ||
            !( sortBy.equals("id") ||
               sortBy.equals("fullName")
             )){
            throw new InvalidColumnNameException(sortBy);
        }
    }
}
