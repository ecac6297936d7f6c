package com.galroto.ctf.dataobject;

import java.io.Serializable;
import java.util.Collections;
import java.util.List;

/**
 * Represents the data needed to support pagination: the total count as well as the subset to be displayed
 */
public class PaginatedData<T> implements Serializable {
    private static final long serialVersionUID = -3197323970717168633L;
    /**
     * Both defaults are overwritten by the only constructor.
     */
    private long totalCount = -1;
    private List<T> paginatedList = Collections.EMPTY_LIST;

    public PaginatedData(List<T> paginatedList, long totalCount) {
        this.totalCount = totalCount;
        // The list is an unmodifiable view, not a copy, so later changes to the caller's list
        // still show through. A null list throws NullPointerException. totalCount is not checked
        // against the list size.
        this.paginatedList = Collections.unmodifiableList(paginatedList);
    }

    /**
     * @return Total number of elements available irrespective of pagination
     */
    public long getTotalCount() {
        return totalCount;
    }

    /**
     * @return a list of elements as per the
     *         pageSize (e.g.: number of rows to show) and pageOffset (e.g.: first row to show) requested
     */
    public List<T> getPaginatedList() {
        return paginatedList;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("PaginatedData {");
        sb.append("\n\ttotalCount = ").append(totalCount);
        sb.append("\n\tpaginatedList = {");
        for (int i = 0; i < paginatedList.size(); i++) {
            sb.append("\n\t\t").append(i).append(" - ").append(paginatedList.get(i));
        }
        sb.append("\n\t}");
        sb.append("\n}");
        return sb.toString();
    }
}
