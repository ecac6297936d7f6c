package com.galroto.ctf.common.filter;

/**
 * Filter operators for date fields.
 */
public enum DateFilterOperator implements FilterOperator {
    /** The field value lies on the day of the filter value: from it up to 24 hours later. */
    ON
}
