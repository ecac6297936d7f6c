package com.galroto.ctf.common.filter;

/**
 * Filter operators for text fields.
 */
public enum StringFilterOperator implements FilterOperator {
    /** The field value equals the filter value. */
    EQUALS,
    /** The field value differs from the filter value. */
    NOT_EQUALS,
    /** The field value contains the filter value, ignoring case. */
    CONTAINS_IGNORE_CASE,
    /** The field value is one of the filter values, given as a String array. */
    IN
}
