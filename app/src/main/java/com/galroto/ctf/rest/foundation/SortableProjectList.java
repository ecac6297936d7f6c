/*
 * Keeps a project list sorted by a chosen column and stores whether it was built with hierarchy
 * paths, so isListFor can tell whether a request's fetchHierarchyPath parameter matches this list.
 * Sorting happens at construction and again only when a different non-empty column is asked for,
 * with dateCreated breaking ties; checkSortBy accepts only id, title and dateCreated.
 */
package com.galroto.ctf.rest.foundation;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;
import com.jalvinex.sf.server.services.core.ProjectList;

import java.util.Map;

public class SortableProjectList {

    private String sortBy;
    private final ProjectList projectList;
    private final boolean fetchHierarchyPath;

    public SortableProjectList(String sortBy, boolean fetchHierarchyPath, ProjectList prjList) {
        this.sortBy = sortBy;
        this.fetchHierarchyPath = fetchHierarchyPath;
        this.projectList = prjList;
        sort();
    }

    public boolean isFetchHierarchyPath() {
        return fetchHierarchyPath;
    }

    public String getSortby(){
        return sortBy;
    }

    public ProjectList getProjectList(String sortBy){
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)){
            this.sortBy = sortBy;
            sort();
        }
        return this.projectList;
    }

    /**
     * Matches only when the fetchHierarchyPath parameter equals the stored flag. A missing key, a
     * null map or a value of any other type gives false.
     */
    public boolean isListFor(Map<String, Object> parameters) {
        boolean result = false;
        if ( (parameters != null) && parameters.containsKey("fetchHierarchyPath")){
            Object paramValue = parameters.get("fetchHierarchyPath");
            if (paramValue instanceof String){
                // Strings parse case-insensitively, and anything other than true reads as false.
                // With the flag false, "yes" matches; with the flag true, "TRUE" matches.
                result = this.fetchHierarchyPath == Boolean.valueOf((String)paramValue).booleanValue();
            } else if (paramValue instanceof Boolean){
                result = this.fetchHierarchyPath == ((Boolean)paramValue).booleanValue();
            }
        }
        return result;
    }

    private void sort() {
        DataListSorter sorter = new DataListSorter();
        DataListComparator sortByComparator = new ColumnComparator(sortBy, true);
        sorter.addComparator(sortByComparator);
        // Sorting by dateCreated alone needs no second dateCreated comparator.
        if (!sortBy.equals("dateCreated")) {
            DataListComparator idComparator = new ColumnComparator("dateCreated", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(projectList);
    }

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
