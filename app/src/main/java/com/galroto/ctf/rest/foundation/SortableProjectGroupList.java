/*
 * Keeps a detailed project list sorted by a chosen column, re-sorting it only when a caller asks
 * for a different non-empty column. dateCreated breaks ties, and checkSortBy is a separate static
 * check that accepts only id, title and dateCreated, compared case-sensitively.
 */
package com.galroto.ctf.rest.foundation;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.DetailedProjectList;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;

public class SortableProjectGroupList {
    private String sortBy;
    private final DetailedProjectList projectGroupList;

    public SortableProjectGroupList(String sortBy, DetailedProjectList projectGroupList) {
        this.sortBy = sortBy;
        this.projectGroupList = projectGroupList;
        sort();
    }

    public String getSortBy() {
        return sortBy;
    }

    /**
     * Returns the same list object on each call. Asking for title while the list is held by id
     * re-sorts it by title, then by dateCreated.
     */
    public DetailedProjectList getProjectGroupList(String sortBy){
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)){
            this.sortBy = sortBy;
            sort();
        }
        return this.projectGroupList;
    }

    private void sort() {
        DataListSorter sorter = new DataListSorter();
        DataListComparator sortByComparator = new ColumnComparator(sortBy, true);
        sorter.addComparator(sortByComparator);
        if (!sortBy.equals("dateCreated")) {
            DataListComparator idComparator = new ColumnComparator("dateCreated", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(projectGroupList);
    }

    /**
     * The constructor and the getter do not call this check, so any name given to them goes to
     * ColumnComparator unchecked; here, for example, Title or name is rejected.
     */
    public static void checkSortBy(String sortBy) throws SfSystemException{
        if (StringUtil.isEmpty(sortBy) ||
            !( sortBy.equals("id") ||
               sortBy.equals("title") ||
               sortBy.equals("dateCreated")
             )){
            throw new InvalidColumnNameException(sortBy);
        }
    }
}
