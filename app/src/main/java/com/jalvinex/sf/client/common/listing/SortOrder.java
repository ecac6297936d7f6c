package com.jalvinex.sf.client.common.listing;

/**
 * Boolean sort order values used by {@link ListPreferences}
 */
public interface SortOrder {
    /**
     * Matches the boolean stored in ListPreferences sort order.
     */
    boolean ASCENDING = true;

    boolean DESCENDING = false;
}
