package com.jalvinex.sf.common.filter;

/**
 * A numeric field that {@link NumericFilter}s can be set on.
 */
public interface NumericFilterable extends Filterable {
}
