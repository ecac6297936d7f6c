package com.jalvinex.sf.client.common.listing;

import com.jalvinex.sf.client.common.preferences.PreferenceType;
import com.jalvinex.sf.client.common.preferences.Preferences;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataList;
import com.jalvinex.sf.server.services.core.DataListComparator;
import com.jalvinex.sf.server.services.core.DataListSorter;

import java.lang.reflect.Constructor;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

/**
 * Contains a list and the paging and sorting preferences that it applies.
 */
public class ListInfo {

    /**
     * Sort and paging preferences
     */
    private MultiSortListPreferences mPreferences;

    /**
     * The source list data.
     */
    private DataList mList;

    /**
     * Logical name of this list.
     */
    private String mListName;

    /**
     * The list entries of the current page
     */
    private DataList mPageList;

    /**
     * Page number this list is currently displaying
     */
    private int mPageNumber;

    /**
     * Total page count for this list
     */
    private int mPageCount;

    /**
     * Page size
     */
    private int mPageSize;

    /**
     * Item count for this list.
     */
    private int mItemCount;

    /**
     * Creates a new list, sorting and paginating the input list as required.
     * @param request not null
     * @param listPrefs Listing preferences for the list to be displayed
     * @param dataListName Name of the list.
     * @param dataList The source list data. Assumed to be unsorted and contain all items.
     * @param pageNumber The logical page to be displayed.
     * @param specialComparators This is a Map of "columnName -> DataListComparator".  The keys
     *   of the map are column names.  The values of the Map are arrays with 2 elements.  The
     *   first element is the class name of the "special" DataListComparator subclass for sorting
     *   that column.  The second element of the array is any "init" data that will be passed to
     *   the constructor of the "special" comparator.
     * @param visibleColumns This list of columns indicates which columns are actually visible in
     *   the UI.  If a column is being used for sorting, but is not visible in the UI, then the
     *   column will be removed from the list of sorted columns to avoid unexpected sorting.
     *   If this parameter is null, then all columns are assumed to be visible.
     * @param pageCount Precomputed page count, or 0 to compute it from the list.
     * @param itemCount Precomputed item count, or 0 to compute it from the list.
    */
    public ListInfo(final HttpServletRequest request, final MultiSortListPreferences listPrefs, final String dataListName,
            final DataList dataList, final int pageNumber, final Map specialComparators,
            final Collection<String> visibleColumns, final int pageCount, final int itemCount) {
        mPreferences = listPrefs;

        // In-memory sorting is skipped for database-paginated lists, and when sorting is
        // unsupported. The list is then used in its given order.
        if (listPrefs.isSortingSupported() && !dataList.isDatabasePaginated()) {

            final List<String> sortColumns = mPreferences.getSortColumns();
            final List<DataListSortOrder> sortOrders = mPreferences.getSortOrders();
            final DataListSorter dataListSorter = new DataListSorter();

            final ServletContext context = SessionManager.getSession(request).getServletContext();

            int i = 0;
            // A while loop with a manual index is used because removal shifts the elements. This
            // relies on removeSortColumn shrinking sortColumns, so the same index then holds the
            // next column. sortOrders is read at the same index i, so both lists must stay
            // aligned.
            while (i < sortColumns.size()) {
                // If the column used for sorting is not visible in the UI, then
                // ignore it.
                if (visibleColumns != null && !visibleColumns.contains((sortColumns.get(i)))) {
                    // Remove the non-visible column from the list of sort
                    // columns; the index is not advanced
                    mPreferences.removeSortColumn((sortColumns.get(i)));
                    continue;
                }

                DataListComparator comparator = null;

                if (specialComparators != null && !specialComparators.isEmpty()) {
                    // Each entry is {comparator class name, init data}. The class must extend
                    // DataListComparator and have a public (Object, DataListSortOrder)
                    // constructor.
                    final Object[] comparatorInstanceArray = (Object[]) specialComparators.get(sortColumns.get(i));
                    if (comparatorInstanceArray != null) {
                        try {
                            final String comparatorClassName = (String) comparatorInstanceArray[0];
                            final Class<?> comparatorClass = Class.forName(comparatorClassName);
                            final Object initArgs = comparatorInstanceArray[1];
                            Constructor<? extends DataListComparator> ctor;
                            ctor =
                                    comparatorClass.asSubclass(DataListComparator.class).getConstructor(Object.class,
                                            DataListSortOrder.class);
                            comparator = ctor.newInstance(initArgs, sortOrders.get(i));
                        } catch (Exception e) {
                            // We can't instantiate a "special" comparator, which is
                            // okay.  We're just going to use a simple column comparator.
                        }
                    }
                }

                // Any failure above, such as a missing class, a wrong type, no matching
                // constructor or a throwing constructor, falls back to a plain column comparator.
                if (comparator == null) {
                    comparator = new ColumnComparator(sortColumns.get(i), sortOrders.get(i));
                }

                dataListSorter.addComparator(comparator);
                i++;
            }

            // The default sort is used only when no sort columns remain, including when all were
            // removed as invisible. Default columns are not checked against visibleColumns.
            if (sortColumns.size() == 0) {
                // Sort by default column and order used for the listing
                final MultiSortListPreferences defaultPrefs = (MultiSortListPreferences) Preferences
                        .getDefaultPreferences(context, PreferenceType.LISTING, listPrefs.getName(), listPrefs
                                .getAppName());
                if (defaultPrefs != null) {
                    final List<String> defaultColumns = defaultPrefs.getSortColumns();
                    final List<DataListSortOrder> defaultOrders = defaultPrefs.getSortOrders();
                    for (int j = 0; j < defaultColumns.size(); j++) {
                        if (!sortColumns.contains(defaultColumns.get(j))) {
                            final DataListComparator defaultComparator = new ColumnComparator(defaultColumns.get(j),
                                    defaultOrders.get(j));
                            dataListSorter.addComparator(defaultComparator);
                        }
                    }
                }
            }

            dataListSorter.sort(dataList);
        }

        // Without paging, the whole list is one page: page 1 of 1, item count 0.
        mListName = dataListName;
        mList = dataList;
        mPageList = dataList;
        mPageCount = 1;
        mPageNumber = 1;
        mPageSize = listPrefs.getPageSize();
        mItemCount = 0;
        if (listPrefs.isPagingSupported()) {
            // Zero means "compute it", so a real count of 0 is recomputed from the list.
            if (itemCount != 0) {
                mItemCount = itemCount;
            } else {
                // Database-paginated lists report their total. Other lists count their visible
                // entries.
                mItemCount = dataList.isDatabasePaginated() ? dataList.getTotalCount() : dataList.getVisibleSize();

            }
            if (pageCount != 0) {
                mPageCount = pageCount;
            } else {
                // Always at least one page, so an empty list still shows page 1.
                mPageCount = Math.max(dataList.getPageCount(listPrefs.getPageSize()), 1);
            }
            mPageNumber = pageNumber;
            // Clamps the page to 1..mPageCount, e.g. page 7 of 3 shows page 3 and page 0 shows
            // page 1.
            if (mPageNumber < 1) {
                mPageNumber = 1;
            } else if (mPageNumber > mPageCount) {
                mPageNumber = mPageCount;
            }

            // With a precomputed page count, mPageList stays the whole dataList as given.
            if (pageCount == 0) {
                mPageList = dataList.getPage(mPageNumber, listPrefs.getPageSize());
            }
        }
    }

    /**
     * Gets the preferences associated with the list.
     * @return Preferences representing the sorting and paging options requested when the list was
     * generated.
     */
    public MultiSortListPreferences getPreferences() {
        return mPreferences;
    }

    /**
     * Gets the name of the list.
     * @return The name of the list.
     */
    public String getListName() {
        return mListName;
    }

    /**
     * Gets the full list.
     * @return The entire list, as sorted by the constructor.  Note to clients: this
     * object will contain ALL your data elements. It might be any type - you will need to cast it
     * to get to your specific types.
     */
    public DataList getList() {
        return mList;
    }

    /**
     * Gets the page to be displayed.
     * @return  The page List to be displayed.
     */
    public DataList getPageList() {
        return mPageList;
    }

    /**
     * Gets the current listing page number.
     * @return The current listing page number.
     */
    public int getPageNumber() {
        return mPageNumber;
    }

    /**
     * Gets the number of pages in the list.
     * @return The number of pages in the list.
     */
    public int getPageCount() {
        return mPageCount;
    }

    /**
     * Gets the item count for this list.
     * @return The item count in this list.
     */
    public int getItemCount() {
        return mItemCount;
    }

    /** Gets the current page size. */
    public int getPageSize() {
        return mPreferences.getPageSize();
    }

    /** Returns whether paging is supported for this list. */
    public boolean isPagingSupported() {
        return mPreferences.isPagingSupported();
    }

    /**
     * Tests whether this list is empty.
     * @return True iff there are no items in the list.
     */
    public boolean isEmpty() {
        // Checks the full list, not the current page or the item count.
        return mList.size() == 0;
    }

    /**
     * Fetches the sort columns for the list.
     * @return The ordered collection of list columns currently used to sort the list.
     */
    public List<String> getSortColumns() {
        return mPreferences.getSortColumns();
    }

    /**
     * Fetches the sort orders for the list.
     * @return The ordered collection of sort orders for list columns currently used to sort the
     * list.
     */
    public List<DataListSortOrder> getSortOrders() {
        return mPreferences.getSortOrders();
    }

    /**
     * Get a specific page from the list.
     * @param pageNumber Page number required.
     * @return A page of data list entries corresponding to the passed page parameter.
     */
    public List getPage(final int pageNumber) {
        // Side effect: this changes the current page number. It clamps against the page count
        // fixed in the constructor, so without paging every request gives page 1.
        mPageNumber = pageNumber;
        if (mPageNumber < 1) {
            mPageNumber = 1;
        } else if (mPageNumber > mPageCount) {
            mPageNumber = mPageCount;
        }
        // Uses the page size captured at construction, while getPageSize reads the preferences
        // each time.
        return mList.getPage(mPageNumber, mPageSize);
    }
}
