package com.jalvinex.sf.client.struts;

import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.core.DataListComparator;

public abstract class AbstractListAction extends AbstractAction {

    /**
     * This method allows the Action to return a custom DataListComparator.
     *
     * @param listName
     * @param sortColumn
     * @param sortOrder
     * @return Based upon the criteria passed in, instantiate a DataListComparator to use for sorting
     */
    public DataListComparator getDataListComparator(final String listName,
                                                    final String sortColumn,
                                                    final DataListSortOrder sortOrder) {
        // The default sorts by the given column in the given order and ignores listName; override
        // to sort a list differently.
        return new ColumnComparator(sortColumn, sortOrder);
    }

    public abstract String getDefaultSortColumn(String listName);

    public String getDefaultSortOrder(String listName) {
        // Ascending for every list unless a subclass overrides.
        return "asc";
    }
}
