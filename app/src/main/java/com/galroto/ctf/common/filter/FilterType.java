package com.galroto.ctf.common.filter;

/**
 * The kinds of values a field holds, each with its own filter operators.
 */
public enum FilterType {
    /** Text values, filtered with {@link StringFilterOperator}s. */
    STRING,
    /** True or false, filtered with {@link BooleanFilterOperator}s. */
    BOOLEAN,
    /** Points in time, filtered with {@link DateFilterOperator}s. */
    DATE
}
