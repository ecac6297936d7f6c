package com.jalvinex.sf.server.services.core;

import java.util.ArrayList;
import java.util.List;

/**
 * A row that holds its values in the order of the columns of its list, for lists that have no
 * row class of their own.
 */
public class GenericDataRow extends DataRow {

    private static final long serialVersionUID = -7335651180213312059L;

    private final List<Object> mValues = new ArrayList<Object>();

    /**
     * Adds the value of the next column.
     *
     * @param value the value, may be null
     */
    public void add(Object value) {
        mValues.add(value);
    }

    /**
     * @param columnIndex the position of the column, from 0
     * @return the value of the column
     * @throws IndexOutOfBoundsException if the row has no value at that position
     */
    public Object get(int columnIndex) {
        return mValues.get(columnIndex);
    }

    @Override
    Object getColumnData(String columnName, String[] columnNames) {
        int index = indexOf(columnName, columnNames);
        if (index < 0) {
            throw new InvalidColumnNameException(columnName);
        }
        return getColumnData(index, columnNames);
    }

    @Override
    Object getColumnData(int columnIndex, String[] columnNames) {
        if (columnIndex < 0) {
            throw new InvalidColumnNameException(String.valueOf(columnIndex));
        }
        // a column added to the list after the row was filled has no value in the row yet
        return columnIndex < mValues.size() ? mValues.get(columnIndex) : null;
    }

    @Override
    boolean hasColumn(String columnName, String[] columnNames) {
        return indexOf(columnName, columnNames) >= 0;
    }

    private static int indexOf(String columnName, String[] columnNames) {
        for (int i = 0; columnNames != null && i < columnNames.length; i++) {
            if (columnNames[i] != null && columnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }
}
