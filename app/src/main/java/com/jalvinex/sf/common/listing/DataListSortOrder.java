package com.jalvinex.sf.common.listing;

/**
 * The order in which a list column is sorted.
 */
public enum DataListSortOrder {

    /** Smallest value first. */
    ASCENDING,

    /** Largest value first. */
    DESCENDING
}
