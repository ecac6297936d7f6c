/*
 * Exercises the in-memory data lists: a GenericDataList built from untyped rows, and a ProjectList
 * of typed ProjectRow objects. Each test starts from a fresh three-row list from genericList,
 * because the sorter reorders that list in place and addColumnIfNeeded widens it. Reading goes
 * through a DataListIterator, which must be moved with next before any column is read. Sorting
 * goes through a DataListSorter holding ColumnComparators. Paging either cuts the list or, once
 * the list is marked as paginated by the database, hands it back whole.
 */
package com.jalvinex.sf.server.services.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.types.ProjectKey;

import java.util.Date;

import org.junit.Test;

public class DataListTest {

    /**
     * The rows are out of id order and the second row has a null count, so both sorting and null
     * handling show; "Alpha" is capitalised while the other titles are not.
     */
    private static GenericDataList genericList() {
        GenericDataList list = new GenericDataList();
        list.setColumnNames(new String[] {"id", "title", "count"});
        list.add(row(new ProjectKey("proj1002"), "beta", Integer.valueOf(2)));
        list.add(row(new ProjectKey("proj1001"), "Alpha", null));
        list.add(row(new ProjectKey("proj1003"), "gamma", Integer.valueOf(7)));
        return list;
    }

    /**
     * Values are added in column order, so the position of each argument is its column index.
     */
    private static GenericDataRow row(Object... values) {
        GenericDataRow row = new GenericDataRow();
        for (Object value : values) {
            row.add(value);
        }
        return row;
    }

    @Test
    public void iteratorReadsColumnsByNameAndPosition() {
        DataListIterator iter = genericList().getListIterator();
        assertTrue(iter.next());
        assertEquals("proj1002", iter.getString("id"));
        assertEquals("beta", iter.getColumnData(1));
        assertEquals(2L, iter.getLong("count"));
        assertFalse(iter.isLast());
        assertTrue(iter.next());
        // The second row's count is null, and getInt reads it as 0.
        assertEquals(0, iter.getInt("count"));
        assertTrue(iter.next());
        assertTrue(iter.isLast());
        // After the third row next returns false, which is what ends a loop over the iterator.
        assertFalse(iter.next());
        try {
            // A fresh iterator is used here, because the one above has already run past the last
            // row.
            genericList().getListIterator().getColumnData("title");
            fail("reading before next() must fail");
        } catch (IllegalStateException expected) {
            // the iterator starts before the first row
        }
    }

    @Test
    public void unknownColumnIsRejected() {
        DataListIterator iter = genericList().getListIterator();
        iter.next();
        try {
            iter.getColumnData("missing");
            fail();
        } catch (InvalidColumnNameException expected) {
            // callers catch this for optional columns
        }
    }

    @Test
    public void sorterAppliesComparatorsInOrder() {
        GenericDataList list = genericList();
        DataListSorter sorter = new DataListSorter();
        // Sorting by title puts "Alpha" first and "gamma" last.
        sorter.addComparator(new ColumnComparator("title", true));
        sorter.sort(list);
        assertEquals("Alpha", list.get(0).get(1));
        assertEquals("gamma", list.get(2).get(1));

        // The second sort starts from the list already sorted by title; descending by count puts 7
        // first and the null count last.
        sorter = new DataListSorter();
        sorter.addComparator(new ColumnComparator("count", DataListSortOrder.DESCENDING));
        sorter.sort(list);
        assertEquals(Integer.valueOf(7), list.get(0).get(2));
        assertNull(list.get(2).get(2));
    }

    @Test
    public void typedRowsAreReadThroughTheirGetters() {
        ProjectList<ProjectRow> list = new ProjectList<ProjectRow>();
        ProjectRow second = new ProjectRow();
        second.setTitle("b");
        second.setProjectPathString("projects.b");
        ProjectRow first = new ProjectRow();
        first.setTitle("a");
        first.setDateCreated(new Date(0));
        list.add(second);
        list.add(first);
        // The typed list reports "title" as available although setColumnNames was never called on
        // it.
        assertTrue(list.isColumnAvailable("title"));
        assertFalse(list.isColumnAvailable("nonsense"));
        DataListSorter sorter = new DataListSorter();
        sorter.addComparator(new ColumnComparator("title", DataListSortOrder.ASCENDING));
        sorter.sort(list);
        // getColumnList collects one column over all rows in their current order, so "a" comes
        // first even though it was added second.
        assertEquals("a", list.getColumnList("title").get(0));
        assertEquals("projects.b", list.get(1).getPath().getProjectPathString());
    }

    @Test
    public void pagesCutTheListUnlessTheDatabaseDid() {
        GenericDataList list = genericList();
        // Three rows at two per page give two pages, and the second page holds the one remaining
        // row.
        assertEquals(2, list.getPageCount(2));
        DataList page = list.getPage(2, 2);
        // The page is a new list of the same class that keeps the column names.
        assertTrue(page instanceof GenericDataList);
        assertEquals(1, page.size());
        assertEquals("title", page.getColumnNames()[1]);

        // Once the list is marked as paginated by the database, the page count comes from the
        // total count, 10 / 2 = 5, and getPage returns the list itself.
        list.setDatabasePaginated(true);
        list.setTotalCount(10);
        assertEquals(5, list.getPageCount(2));
        assertTrue(list.getPage(3, 2) == list);
    }

    @Test
    public void columnsAreAddedOnce() {
        GenericDataList list = genericList();
        // "title" already exists, so only "extra" is appended, at index 3.
        list.addColumnIfNeeded("title");
        list.addColumnIfNeeded("extra");
        assertEquals(4, list.getColumnNames().length);
        assertEquals(3, list.getColumnIndex("extra"));
        DataListIterator iter = list.getListIterator();
        iter.next();
        // Existing rows hold no value for the new column and read it as null.
        assertNull(iter.getColumnData("extra"));
    }

    @Test
    public void doUtilComparesValues() {
        // Two nulls compare equal and a value against null does not; arrays compare by content,
        // and a Date equals a Timestamp holding the same milliseconds.
        assertTrue(DOUtil.compare(null, null));
        assertFalse(DOUtil.compare("a", null));
        assertTrue(DOUtil.compare(new String[] {"x"}, new String[] {"x"}));
        assertTrue(DOUtil.compare(new Date(5), new java.sql.Timestamp(5)));
    }
}
