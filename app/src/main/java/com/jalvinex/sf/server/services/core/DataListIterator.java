package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.SfKey;

import java.util.Date;

/**
 * Reads the rows of a {@link DataList} one after the other, by column name or position:
 *
 * <pre>
 * DataListIterator iter = list.getListIterator();
 * while (iter.next()) {
 *     String title = iter.getString("title");
 * }
 * </pre>
 */
public class DataListIterator {

    private final DataList mList;

    private int mPosition = -1;

    /**
     * @param list the list to read
     */
    DataListIterator(DataList list) {
        mList = list;
    }

    /**
     * Moves to the next row; the iterator starts before the first row.
     *
     * @return true if there is a next row, false if the iterator is past the last row
     */
    public boolean next() {
        if (mPosition < mList.size()) {
            mPosition++;
        }
        return mPosition < mList.size();
    }

    /**
     * @return true if the current row is the last row of the list
     */
    public boolean isLast() {
        return mPosition == mList.size() - 1;
    }

    /**
     * @param columnName the name of a column
     * @return the value of the column in the current row
     * @throws InvalidColumnNameException if the list has no such column
     */
    public Object getColumnData(String columnName) {
        return mList.getColumnData(currentRow(), columnName);
    }

    /**
     * @param columnIndex the position of a column, from 0
     * @return the value of the column in the current row
     * @throws InvalidColumnNameException if the list has no column at that position
     */
    public Object getColumnData(int columnIndex) {
        return mList.getColumnData(currentRow(), columnIndex);
    }

    /**
     * @return the value of the column as text (a key gives its guid); null for no value
     */
    public String getString(String columnName) {
        return toString(getColumnData(columnName));
    }

    /**
     * @param <K> the type of key the column holds
     * @return the value of the column, a key; null for no value
     */
    @SuppressWarnings("unchecked")
    public <K extends SfKey> K getKey(String columnName) {
        return (K) getColumnData(columnName);
    }

    /**
     * @return the value of the column at the position, a key; null for no value
     */
    public SfKey getKey(int columnIndex) {
        return (SfKey) getColumnData(columnIndex);
    }

    /**
     * @return the value of the column, a flag; false for no value
     */
    public boolean getBoolean(String columnName) {
        return toBoolean(getColumnData(columnName));
    }

    /**
     * @return the value of the column, a number; 0 for no value
     */
    public int getInt(String columnName) {
        return toNumber(getColumnData(columnName)).intValue();
    }

    /**
     * @return the value of the column, a number; 0 for no value
     */
    public long getLong(String columnName) {
        return toNumber(getColumnData(columnName)).longValue();
    }

    /**
     * @return the value of the column at the position, a number; 0 for no value
     */
    public long getLong(int columnIndex) {
        return toNumber(getColumnData(columnIndex)).longValue();
    }

    /**
     * @return the value of the column, a date; null for no value
     */
    public Date getDate(String columnName) {
        return (Date) getColumnData(columnName);
    }

    /**
     * @return the value of the column at the position, a date; null for no value
     */
    public Date getDate(int columnIndex) {
        return (Date) getColumnData(columnIndex);
    }

    private Object currentRow() {
        if (mPosition < 0 || mPosition >= mList.size()) {
            throw new IllegalStateException("The iterator is not on a row; call next() first");
        }
        return mList.get(mPosition);
    }

    private static String toString(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof SfKey) {
            return ((SfKey) value).getGuid();
        }
        return value.toString();
    }

    private static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return ((Boolean) value).booleanValue();
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    private static Number toNumber(Object value) {
        if (value == null) {
            return Integer.valueOf(0);
        }
        if (value instanceof Number) {
            return (Number) value;
        }
        return Long.valueOf(value.toString().trim());
    }
}
