package com.jalvinex.sf.server.services.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sorts the rows of a {@link DataList} by one or more comparators: the first comparator added
 * decides, the next ones order the rows the earlier ones find equal. Rows that all comparators
 * find equal keep their order.
 */
public class DataListSorter {

    private final List<DataListComparator> mComparators = new ArrayList<DataListComparator>();

    /**
     * Adds a comparator after those added before.
     *
     * @param comparator the comparator
     */
    public void addComparator(DataListComparator comparator) {
        mComparators.add(comparator);
    }

    /**
     * Sorts the list in place. A sorter without comparators leaves the list as it is.
     *
     * @param dataList the list
     */
    public void sort(DataList dataList) {
        if (mComparators.isEmpty() || dataList.size() < 2) {
            return;
        }
        for (DataListComparator comparator : mComparators) {
            comparator.setColumnNames(dataList.columnNames());
        }
        Collections.sort(dataList, new Comparator<Object>() {
            public int compare(Object row1, Object row2) {
                for (DataListComparator comparator : mComparators) {
                    int result = comparator.compare(row1, row2);
                    if (result != 0) {
                        return result;
                    }
                }
                return 0;
            }
        });
    }
}
