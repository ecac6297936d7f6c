package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.common.listing.DataListSortOrder;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders two rows of a {@link DataList} for a {@link DataListSorter}, in ascending or descending
 * order. A comparator that a list page names in its preferences has a public constructor taking
 * its initialization data and the sort order, (Object, DataListSortOrder).
 */
public abstract class DataListComparator implements Comparator, Serializable {

    private static final long serialVersionUID = -4460932578003919286L;

    /** The order to sort in. */
    protected DataListSortOrder mSortOrder;

    /** The columns of the list being sorted, in order. */
    private String[] mColumnNames = new String[0];

    /**
     * @param sortOrder the order to sort in
     */
    protected DataListComparator(DataListSortOrder sortOrder) {
        mSortOrder = sortOrder;
    }

    /**
     * Called by the sorter with the columns of the list it sorts.
     */
    void setColumnNames(String[] columnNames) {
        mColumnNames = columnNames == null ? new String[0] : columnNames;
    }

    /**
     * @param row a row of the list being sorted
     * @param columnName a column of the list
     * @return the value of the column in the row
     */
    protected Object getColumnData(Object row, String columnName) {
        return ((DataRow) row).getColumnData(columnName, mColumnNames);
    }
}
