package com.galroto.ctf.common.filter;

/**
 * Filter operators for true or false fields.
 */
public enum BooleanFilterOperator implements FilterOperator {
    /** The field value equals the filter value. */
    EQUALS,
    /** The field value equals the filter value or is not set. */
    EQUALS_OR_NULL
}
