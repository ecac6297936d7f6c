package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.common.listing.DataListSortOrder;

/**
 * Orders rows by the value of one column. Rows without a value come first in ascending order.
 * Text is compared without regard to case; other values by their natural order (numbers, dates,
 * keys by guid), and values of different classes by their text.
 */
public class ColumnComparator extends DataListComparator {

    private static final long serialVersionUID = 7185616758620683221L;

    /** The column the rows are ordered by. */
    private final String mColumnName;

    /**
     * @param columnName the column the rows are ordered by
     * @param sortOrder the order
     */
    public ColumnComparator(String columnName, DataListSortOrder sortOrder) {
        super(sortOrder);
        mColumnName = columnName;
    }

    /**
     * @param columnName the column the rows are ordered by
     * @param ascending true for ascending order, false for descending
     */
    public ColumnComparator(String columnName, boolean ascending) {
        this(columnName, ascending ? DataListSortOrder.ASCENDING : DataListSortOrder.DESCENDING);
    }

    /**
     * Compares two rows by the column.
     *
     * @param o1 the first row
     * @param o2 the second row
     * @return a negative number, zero or a positive number as the first row comes before, with or
     *         after the second in the sort order
     */
    public int compare(Object o1, Object o2) {
        Object value1 = getColumnData(o1, mColumnName);
        Object value2 = getColumnData(o2, mColumnName);
        if (value1 == null || value2 == null) {
            if (value1 == value2) {
                return 0;
            }
            return applyOrder(value1 == null ? -1 : 1);
        }
        if (value1 instanceof String && value2 instanceof String) {
            return compareStrings((String) value1, (String) value2);
        }
        if (value1 instanceof Comparable && value1.getClass().isInstance(value2)) {
            return applyOrder(((Comparable) value1).compareTo(value2));
        }
        return compareStrings(value1.toString(), value2.toString());
    }

    /**
     * Compares two texts without regard to case (texts that differ only in case by their case),
     * in the sort order.
     *
     * @param c1 the first text, not null
     * @param c2 the second text, not null
     * @return the order of the two texts in the sort order
     */
    protected int compareStrings(String c1, String c2) {
        int result = c1.compareToIgnoreCase(c2);
        if (result == 0) {
            result = c1.compareTo(c2);
        }
        return applyOrder(result);
    }

    private int applyOrder(int ascendingResult) {
        return mSortOrder == DataListSortOrder.DESCENDING ? -ascendingResult : ascendingResult;
    }
}
