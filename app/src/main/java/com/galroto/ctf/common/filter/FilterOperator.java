package com.galroto.ctf.common.filter;

/**
 * How a filter compares the value of a field with the filter value. The operators are named by
 * their constant names, e.g. EQUALS or CONTAINS_IGNORE_CASE.
 */
public interface FilterOperator {
}
