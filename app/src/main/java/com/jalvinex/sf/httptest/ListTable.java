package com.jalvinex.sf.httptest;

import com.galroto.ctf.base.text.StringUtil;
import com.meterware.httpunit.TableCell;
import com.meterware.httpunit.WebImage;
import com.meterware.httpunit.WebTable;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import junit.framework.AssertionFailedError;

import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * An abstraction of an HTML table in a list page.
 */
public class ListTable {
    public static final int SORT_ASCENDING = 1;
    public static final int SORT_DESCENDING = 2;

    /**
     * The offsets turn data-row indexes, where 0 is the first data row, into table row indexes;
     * mLastRowOffset counts trailing rows that are not data.
     */
    private WebTable mTable;
    private Map mColumnIdMap = new HashMap();
    private int mHeaderRowId;
    private int mFirstRowOffset;
    private int mLastRowOffset;

    public ListTable(WebTable table, ListTableConfiguration configuration) {
        // Each title, instructions or tab row moves both the header and the data down one row; a
        // filter row lies below the header, so it moves only the data. Example: ITEM_LIST gives
        // header row 1, first data row 3 and one footer row, so a 10-row table has 6 data rows.
        mHeaderRowId = 0;
        mTable = table;
        //search the table for different elements that may be present on a list page

        mFirstRowOffset = 1;
        mLastRowOffset = 0;

        // A bare table has no header row to skip, so data starts at row 0; the header is still
        // read from row 0.
        if (configuration.isBare()) {
            mFirstRowOffset = 0;
        }
        if (configuration.isUsingTitle()) {
            mFirstRowOffset++;
            mHeaderRowId++;
        }
        if (configuration.isUsingInstructions()) {
            mFirstRowOffset++;
            mHeaderRowId++;
        }
        if (configuration.isInsideTab()) {
            mFirstRowOffset++;
            mHeaderRowId++;
        }
        if (configuration.isUsingFilters()) {
            mFirstRowOffset++;
        }
        if (configuration.isUsingFooter()) {
            mLastRowOffset++;
        }
        // Data-only tables reset both offsets but keep the header row id computed above; with a
        // title, data starts at row 1.
        if (configuration.isOnlyData()) {
            mLastRowOffset = 0;
            mFirstRowOffset = 0;
        }
        if (configuration.isOnlyData() && configuration.isUsingTitle()) {
            mFirstRowOffset = 1;
        }

        initializeColumnIds();
    }

    /**
     * Initialize the map of column ids from the column names. This method automatically
     * strips off the column number that the GUI displays to the right of column headers for
     * the user sorting interface.
     */
    private void initializeColumnIds() {
        for (int i = 0; i < mTable.getColumnCount(); i++) {
            String columnName = mTable.getCellAsText(mHeaderRowId, i);
            columnName = columnName.trim();
            // Drops one trailing digit 1-9 shown for sort order, so "Title 2" becomes "Title"; a
            // real name ending in such a digit loses it too.
            if (columnName.matches("^.*[1-9]$")) {
                columnName = columnName.substring(0, columnName.length() - 1).trim();
            }
            if (!"".equals(columnName) && columnName != null) {
                // With duplicate header names the rightmost column wins; blank headers get no
                // entry.
                mColumnIdMap.put(columnName, new Integer(i));
            }
        }
    }

    /**
     * Get the ID of the specified column.
     *
     * @param columnName the column name
     * @return the ID
     */
    private int getColumnId(String columnName) {
        // -1 marks an unknown column; the public lookups by name assert on it first.
        if (mColumnIdMap.get(columnName) == null) {
            return -1;
        } else {
            return ((Integer) mColumnIdMap.get(columnName)).intValue();
        }
    }

    /**
     * Assert that a column exists.
     *
     * @param columnName the name of the column
     */
    private void assertColumnExists(String columnName) {
        if (getColumnId(columnName) < 0) {
            throw new AssertionFailedError("No such column: '" + columnName + "' in table");
        }
    }

    /**
     * Find the value that corresponds with the passed in column number in
     * <code>rowNum</code>. This method expects 0 to represent the
     * first actual table row NOT including the header.
     *
     * @param rowNum   row number to look in
     * @param columnNo column number to find
     * @return String containing text of selected cell
     */
    public String getColumnValue(int rowNum, int columnNo) {
        // The column here is a raw index and is not checked against the header map.
        return mTable.getCellAsText(mFirstRowOffset + rowNum, columnNo);
    }

    public String getColumnValue(int rowNum, String columnName) {
        assertColumnExists(columnName);
        return mTable.getCellAsText(mFirstRowOffset + rowNum, getColumnId(columnName));
    }

    public Node getTableCellChildNode(int index, int rowNum, String columnName) {
        assertColumnExists(columnName);
        TableCell cell = mTable.getTableCell(mFirstRowOffset + rowNum, getColumnId(columnName));
        NodeList nl = cell.getDOM().getChildNodes();
        return nl.item(index);
    }

    public NodeList getTableCellChildren(int rowNum, String columnName) {
        assertColumnExists(columnName);
        TableCell cell = mTable.getTableCell(mFirstRowOffset + rowNum, getColumnId(columnName));
        return cell.getDOM().getChildNodes();
    }

    /**
     * Counts only data rows, leaving out the rows the configuration places above and below them.
     */
    public int getRowCount() {
        return mTable.getRowCount() - mFirstRowOffset - mLastRowOffset;

    }

    /**
     * Find a row in <code>table</code> whose column named
     * <code>columnName</code> contains <code>text</code>. Searches top to bottom.
     *
     * @param columnName name of column to search
     * @param text       String to search for
     * @return Row number or -1 if not found
     */
    public int findRowWithText(String columnName, String text) {
        int columnNo;
        columnNo = getColumnId(columnName);
        // Unlike the asserting lookups, a missing column is logged here and reported as -1.
        if (columnNo == -1) {
            HttpTestUtil.log("Column not found: " + columnName);
            return -1;
        }
        int result = findRowWithText(columnNo, text);
        if (result == -1) {
            HttpTestUtil.log("Row not found with text: " + text + " in column: " + columnName);
        }
        return result;
    }

    /**
     * Find a row in <code>table</code> whose cell in column number
     * <code>columnNo</code> contains <code>text</code>. Searches top to bottom.
     *
     * @param columnNo number of column to search
     * @param text     String to search for
     * @return Row number, or -1 If text is not found in the table.
     */
    public int findRowWithText(final int columnNo, final String text) {
        return findRowWithText(columnNo, text, 0);
    }

    /**
     * Find a row in <code>table</code> whose cell in column number
     * <code>columnNo</code> contains <code>text</code>. Searches top to bottom.
     *
     * @param columnNo number of column to search
     * @param text     String to search for
     * @param skip     number of matches to skip prior to returning a match
     * @return Row number, or -1 If text is not found in the table.
     */
    public int findRowWithText(final int columnNo, final String text, final int skip) {
        int count = 0;
        for (int r = mFirstRowOffset; r < mTable.getRowCount() - mLastRowOffset; r++) {
            String rowText = HttpTestUtil.reverseHtmlEntities(mTable.getCellAsText(r, columnNo));
            // All whitespace is removed on both sides before a substring test, so "Item 12"
            // matches a cell reading "Item12" and also "Item 123"; an empty search text matches
            // every row.
            rowText = rowText.replaceAll("[\\s\\n]+", "").trim();
            String searchText = text.replaceAll("[\\s\\n]+", "").trim();
            if (rowText.indexOf(searchText) > -1) {
                // The first skip matches are passed over, so skip 0 returns the first match; the
                // result is a data-row index, not a table row.
                if (count >= skip) {
                    return r - mFirstRowOffset;
                }
                count++;
            }
        }
        return -1;
    }

    /**
     * Check whether the specified column is sorted in the specified direction.
     *
     * @param columnName    the column
     * @param sortDirection the sort direction, either SORT_ASCENDING or SORT_DESCENDING
     * @return true if the data are properly sorted
     */
    public boolean isSorted(String columnName, int sortDirection) {
        return isSorted(columnName, sortDirection, null);
    }

    /**
     * Check whether the specified column is sorted in the specified direction using the
     * specified comparator.
     *
     * @param columnName    the column to check
     * @param sortDirection the sort direction, either SORT_ASCENDING or SORT_DESCENDING
     * @param comparator    the comparator
     * @return true if the data are properly sorted
     */
    public boolean isSorted(String columnName, int sortDirection, Comparator<String> comparator) {
        return isMultiSorted(new String[]{columnName},
                new int[]{sortDirection},
                new Comparator[]{comparator});
    }

    /**
     * Each row is compared with the previous one on the first column where they differ; later
     * columns only break ties, and fully equal neighbours always pass.
     */
    public boolean isMultiSorted(String[] columnsName, int[] sortDirections, Comparator<String>[] comparators) {
        int[] expectedCompare = new int[sortDirections.length];
        for (int i = 0; i < sortDirections.length; i++) {
            // For non-null values, any direction other than SORT_ASCENDING is checked as
            // descending.
            expectedCompare[i] = (sortDirections[i] == SORT_ASCENDING ? 1 : -1);
        }

        int[] columnIds = new int[columnsName.length];
        for (int i = 0; i < columnsName.length; i++) {
            assertColumnExists(columnsName[i]);
            columnIds[i] = getColumnId(columnsName[i]);
        }
        String[] lastValues = null;

        for (int r = mFirstRowOffset; r < mTable.getRowCount() - mLastRowOffset; r++) {
            String[] values = new String[columnsName.length];
            for (int i = 0; i < columnsName.length; i++) {
                values[i] = mTable.getCellAsText(r, columnIds[i]);
                // An empty cell falls back to the title of its first image, so icon-only columns
                // still sort by that title.
                if (StringUtil.isEmpty(values[i])) {
                    WebImage[] images = mTable.getTableCell(r, columnIds[i]).getImages();
                    if (images != null && images.length > 0) {
                        values[i] = mTable.getTableCell(r, columnIds[i]).getImages()[0].getTitle();
                    }
                }
            }

            // The first data row only seeds the comparison.
            if (r == mFirstRowOffset) {
                lastValues = values;
                continue;
            }

            int pos = 0;
            while (pos < columnsName.length &&
                    ((lastValues[pos] == null && values[pos] == null) ||
                            (lastValues[pos] != null && lastValues[pos].equals(values[pos])))) {
                pos++;
            }

            if (pos == columnsName.length) {
                continue;
            }

            // Null counts as smaller than any text: null followed by text fails descending order,
            // and text followed by null fails ascending order.
            if (lastValues[pos] == null) {
                if (values[pos] != null && sortDirections[pos] == SORT_DESCENDING) {
                    return false;
                }
            } else if (values[pos] == null) {
                if (sortDirections[pos] == SORT_ASCENDING) {
                    return false;
                }
            } else {
                int comparison;
                if (comparators[pos] != null) {
                    // The argument order is current then previous, so a positive result means the
                    // value rose; multiplying by +1 or -1 makes any step against the expected
                    // direction negative.
                    comparison = comparators[pos].compare(values[pos], lastValues[pos]);
                } else {
                    //we should probably consider ignoring case here
                    comparison = values[pos].compareTo(lastValues[pos]);
                }
                if (comparison != 0 && comparison * expectedCompare[pos] < 0) {
                    return false;
                }
            }
            lastValues = values;
        }
        return true;
    }


    /**
     * Same check as isMultiSorted apart from the handling of cells reading "None".
     */
    public boolean isMultiSortedNoneValueHandler(String[] columnsName, int[] sortDirections, Comparator<String>[] comparators) {
        int[] expectedCompare = new int[sortDirections.length];
        for (int i = 0; i < sortDirections.length; i++) {
            expectedCompare[i] = (sortDirections[i] == SORT_ASCENDING ? 1 : -1);
        }

        int[] columnIds = new int[columnsName.length];
        for (int i = 0; i < columnsName.length; i++) {
            assertColumnExists(columnsName[i]);
            columnIds[i] = getColumnId(columnsName[i]);
        }
        String[] lastValues = null;

        for (int r = mFirstRowOffset; r < mTable.getRowCount() - mLastRowOffset; r++) {
            String[] values = new String[columnsName.length];
            for (int i = 0; i < columnsName.length; i++) {
                values[i] = mTable.getCellAsText(r, columnIds[i]);
                // A cell reading exactly "None" is compared as "0None", which under natural string
                // order places it before values starting with a letter or a digit 1-9.
                if (mTable.getCellAsText(r, columnIds[i]).equals("None")) {
                    values[i] = "0" + "None";
                }
                if (StringUtil.isEmpty(values[i])) {
                    WebImage[] images = mTable.getTableCell(r, columnIds[i]).getImages();
                    if (images != null && images.length > 0) {
                        values[i] = mTable.getTableCell(r, columnIds[i]).getImages()[0].getTitle();
                    }
                }
            }

            if (r == mFirstRowOffset) {
                lastValues = values;
                continue;
            }

            int pos = 0;
            while (pos < columnsName.length &&
                    ((lastValues[pos] == null && values[pos] == null) ||
                            (lastValues[pos] != null && lastValues[pos].equals(values[pos])))) {
                pos++;
            }

            if (pos == columnsName.length) {
                continue;
            }

            if (lastValues[pos] == null) {
                if (values[pos] != null && sortDirections[pos] == SORT_DESCENDING) {
                    return false;
                }
            } else if (values[pos] == null) {
                if (sortDirections[pos] == SORT_ASCENDING) {
                    return false;
                }
            } else {
                int comparison;
                if (comparators[pos] != null) {
                    comparison = comparators[pos].compare(values[pos], lastValues[pos]);
                } else {
                    //we should probably consider ignoring case here
                    comparison = values[pos].compareTo(lastValues[pos]);
                }
                if (comparison != 0 && comparison * expectedCompare[pos] < 0) {
                    return false;
                }
            }
            lastValues = values;
        }
        return true;
    }

    public void dumpTable() {
        HttpTestCase.dumpTable(mTable);
    }

    public Map getmColumnIdMap() {
        return mColumnIdMap;
    }

    /**
     * Replaces all name lookups; the map must hold Integer column indexes keyed by header text.
     */
    public void setmColumnIdMap(Map columnIdMap) {
        this.mColumnIdMap = columnIdMap;
    }
}
