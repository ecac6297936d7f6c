/*
 * Keeps a repository list sorted by one column, sorting once on construction and again only when a
 * caller asks for a different non-empty column. Each sort orders by the chosen column first and
 * then by id ascending to break ties, and the static checkSortBy lets callers reject unsupported
 * column names before building an instance.
 */
package com.galroto.ctf.rest.scm;

import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.text.StringUtil;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;
import com.jalvinex.sf.server.services.core.InvalidColumnNameException;
import com.jalvinex.sf.server.services.scm.RepositoryList;

import java.util.Map;

public class SortableRepositoryList {
    public static final String SORT_BY_LASTCOMMITDATE = "lastCommitDate";
    private String sortBy;
    private RepositoryList repoList;


    public SortableRepositoryList(RepositoryList repoList, String sortBy) {
        this.sortBy = sortBy;
        this.repoList = repoList;
        sort();
    }

    /**
     * A null or empty sortBy, or the column already in use, returns the list in its current order
     * without re-sorting; otherwise the new column is stored and the list is sorted in place.
     */
    public RepositoryList getRepositoryList(String sortBy) {
        if (!StringUtil.isEmpty(sortBy) && !this.sortBy.equals(sortBy)) {
            this.sortBy = sortBy;
            sort();
        }
        return repoList;
    }

    public String getSortby() { return sortBy; }

    public boolean isListFor(Map<String, String> parameters) {
        return true;
    }

    public void sort() {
        DataListSorter sorter = new DataListSorter();

        // dates sort descending, everything else ascending
        boolean isDateSort = sortBy.equals("dateCreated") || sortBy.equals("dateLastModified");
        // lastCommitDate is not one of the two date columns tested here, so it falls into the
        // ascending case together with id and title.
        DataListComparator sortByComparator = new ColumnComparator(sortBy, !isDateSort);
        sorter.addComparator(sortByComparator);

        // Sorting by id already gives a full order, so the id tie-breaker is added only for other
        // columns; for example, two repositories with equal titles then come out in id order.
        if (!sortBy.equals("id")) {
            DataListComparator idComparator = new ColumnComparator("id", true);
            sorter.addComparator(idComparator);
        }
        sorter.sort(repoList);
    }

    /**
     * Accepts exactly id, dateCreated, title and lastCommitDate; null, empty or any other value,
     * dateLastModified included, throws InvalidColumnNameException.
     */
    public static void checkSortBy(String sortBy) throws SfSystemException {
        if (!StringUtil.isEmpty(sortBy) && (
                sortBy.equals("id") ||
                sortBy.equals("dateCreated") ||
                sortBy.equals("title") ||
                sortBy.equals(SORT_BY_LASTCOMMITDATE)
                )) {
            return;
        }
        throw new InvalidColumnNameException(sortBy);
    }
}
