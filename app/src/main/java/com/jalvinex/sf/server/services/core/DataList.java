package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfSystemException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The rows a list query returned, in order, with the names of the list's columns. A list of a
 * typed kind (e.g. ProjectList) holds typed rows (ProjectRow) whose properties are the columns;
 * a generic list holds {@link GenericDataRow}s whose values are in column order.
 * <p>
 * Lists are read through {@link #getListIterator()}, sorted with a {@link DataListSorter} and cut
 * into pages for display. A list of a query that was stopped at its row limit is marked as
 * truncated.
 *
 * @param <T> the row class
 */
public abstract class DataList<T> extends ArrayList<T> {

    private static final long serialVersionUID = -6419005394442452417L;

    private String[] mColumnNames = new String[0];

    private boolean mIsTruncated;

    private boolean mDatabasePaginated;

    private int mTotalCount;

    /**
     * @param columnNames the names of the list's columns, in order; null for none
     */
    public void setColumnNames(String[] columnNames) {
        mColumnNames = columnNames == null ? new String[0] : columnNames.clone();
    }

    /**
     * @return the names of the list's columns, in order
     */
    public String[] getColumnNames() {
        return mColumnNames.clone();
    }

    /**
     * @return the number of the list's columns
     */
    public int getColumnCount() {
        return mColumnNames.length;
    }

    /**
     * Adds a column after the last one, for a value that the rows get after the query ran.
     *
     * @param columnName the name of the column
     */
    public void addColumn(String columnName) {
        String[] columnNames = Arrays.copyOf(mColumnNames, mColumnNames.length + 1);
        columnNames[mColumnNames.length] = columnName;
        mColumnNames = columnNames;
    }

    /**
     * Adds a column after the last one unless the list has it already.
     *
     * @param columnName the name of the column
     */
    public void addColumnIfNeeded(String columnName) {
        if (getColumnIndex(columnName) < 0) {
            addColumn(columnName);
        }
    }

    /**
     * @param columnName the name of a column
     * @return the position of the column, from 0; -1 if the list has no such column
     */
    public int getColumnIndex(String columnName) {
        for (int i = 0; i < mColumnNames.length; i++) {
            if (mColumnNames[i] != null && mColumnNames[i].equals(columnName)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * @param columnName the name of a column
     * @return true if the list has the column
     */
    public boolean isColumnAvailable(String columnName) {
        return getColumnIndex(columnName) >= 0;
    }

    /**
     * @param columnName the name of a column
     * @return the values of the column, one per row, in row order
     * @throws InvalidColumnNameException if the rows have no such column
     */
    public List getColumnList(String columnName) {
        List<Object> values = new ArrayList<Object>(size());
        for (T row : this) {
            values.add(getColumnData(row, columnName));
        }
        return values;
    }

    /**
     * @return an iterator over the rows that reads their columns by name or position
     */
    public DataListIterator getListIterator() {
        return new DataListIterator(this);
    }

    /**
     * @return the number of rows in the list
     */
    public int getRowCount() {
        return size();
    }

    /**
     * @return the number of rows shown of the list, all of its rows
     */
    public int getVisibleSize() {
        return size();
    }

    /**
     * @return the number of rows of the whole result: for a database paginated list, the count set
     *         with {@link #setTotalCount(int)}; for a list that holds all of its rows, the number of
     *         rows in the list
     */
    public int getTotalCount() {
        return mDatabasePaginated ? mTotalCount : size();
    }

    /**
     * @param totalCount the number of rows of the whole result, of which a database paginated list
     *        holds one page
     */
    public void setTotalCount(int totalCount) {
        mTotalCount = totalCount;
    }

    /**
     * @return true if the database returned only one page of the result into this list (a list
     *         marked so, or a {@link PagedDataList}), false if the list holds the whole result
     */
    public boolean isDatabasePaginated() {
        return mDatabasePaginated || this instanceof PagedDataList;
    }

    /**
     * @param databasePaginated true if the list holds only one page of the result, which the
     *        database cut out
     */
    public void setDatabasePaginated(boolean databasePaginated) {
        mDatabasePaginated = databasePaginated;
    }

    /**
     * @param pageSize the number of rows of a page
     * @return the number of pages of the whole result, 0 for an empty result
     */
    public int getPageCount(int pageSize) {
        int count = isDatabasePaginated() ? getTotalCount() : getVisibleSize();
        if (pageSize <= 0) {
            return count == 0 ? 0 : 1;
        }
        return (count + pageSize - 1) / pageSize;
    }

    /**
     * One page of the list, as a list of the same class with the same columns. A database
     * paginated list already holds just one page and is returned as it is.
     *
     * @param pageNumber the page, from 1
     * @param pageSize the number of rows of a page
     * @return the rows of the page
     */
    public DataList getPage(int pageNumber, int pageSize) {
        if (isDatabasePaginated()) {
            return this;
        }
        DataList<T> page;
        try {
            page = getClass().getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new SfSystemException("Unable to create a page of " + getClass().getName(), e);
        }
        page.mColumnNames = mColumnNames;
        page.mIsTruncated = mIsTruncated;
        if (pageSize <= 0) {
            page.addAll(this);
            return page;
        }
        int from = Math.max(pageNumber - 1, 0) * pageSize;
        int to = Math.min(from + pageSize, size());
        if (from < to) {
            page.addAll(subList(from, to));
        }
        return page;
    }

    /**
     * @return true if the query that filled the list stopped at its row limit, so that the list
     *         does not hold all matching rows
     */
    public boolean isTruncated() {
        return mIsTruncated;
    }

    /**
     * @param isTruncated true if the list does not hold all matching rows
     */
    public void setIsTruncated(boolean isTruncated) {
        mIsTruncated = isTruncated;
    }

    /**
     * The value of a column of one of the list's rows.
     */
    Object getColumnData(Object row, String columnName) {
        return ((DataRow) row).getColumnData(columnName, mColumnNames);
    }

    /**
     * The value of the column at a position of one of the list's rows.
     */
    Object getColumnData(Object row, int columnIndex) {
        return ((DataRow) row).getColumnData(columnIndex, mColumnNames);
    }

    String[] columnNames() {
        return mColumnNames;
    }
}
