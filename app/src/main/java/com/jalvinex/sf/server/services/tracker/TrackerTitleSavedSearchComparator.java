package com.jalvinex.sf.server.services.tracker;

import com.jalvinex.sf.common.listing.DataListSortOrder;
import com.jalvinex.sf.server.services.core.ColumnComparator;
import com.jalvinex.sf.server.services.search.SearchOrFilterRow;

import java.io.Serializable;

/**
 * A Java comparator for comparing SearchOrFilterRow folder titles.  This
 * sorts the strings normally except that it replaces the special root title
 * "Trackers" with the configured "all trackers" string before comparing.
 */
public class TrackerTitleSavedSearchComparator extends ColumnComparator implements Serializable {
    private static final long serialVersionUID = -6076951333703909305L;
    private String mAllTrackerString;

    /**
     * Construct the tracker title comparator. The first member of the initArgs
     * array must be the "AllTrackerString".
     */
    public TrackerTitleSavedSearchComparator(Object initArgs, DataListSortOrder sortOrder) {
        // Rows are ordered by their folderTitle column in the given sort order.
        super("folderTitle", sortOrder);
        // initArgs must be a String[] with at least one element; anything else fails here with
        // ClassCastException or ArrayIndexOutOfBoundsException.
        setAllTrackerString(((String[]) initArgs)[0]);
    }

    public void setAllTrackerString(String allTrackerString) {
        mAllTrackerString = allTrackerString;
    }

    /**
     * Compares the two objects for order.  Returns a negative integer, zero, or
     * a positive integer as the first argument is less than, equal to, or
     * greater than the second.
     *
     * @param o1 the first object.
     * @param o2 the second object.
     * @return a negative integer, zero, or a positive integer as the first
     *         argument is less than, equal to, or greater than the second.
     */
    public int compare(Object o1, Object o2) {
        SearchOrFilterRow row1 = (SearchOrFilterRow) o1;
        SearchOrFilterRow row2 = (SearchOrFilterRow) o2;
        return compareStrings(convertTrackerTitle(row1.getFolderTitle()),
                              convertTrackerTitle(row2.getFolderTitle()));
    }

    /** Convert the root folder title "Trackers" (special string which is English
     *  only) to the mAllTrackerString.
     */
    private String convertTrackerTitle(String folderTitle) {
        // The match is exact and case-sensitive, so "trackers" sorts as is. A null folder title
        // throws NullPointerException.
        if (folderTitle.equals("Trackers")) {
            return mAllTrackerString;
        } else {
            return folderTitle;
        }
    }
}
