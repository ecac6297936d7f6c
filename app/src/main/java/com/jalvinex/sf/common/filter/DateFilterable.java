package com.jalvinex.sf.common.filter;

/**
 * A date field that {@link DateFilter}s can be set on.
 */
public interface DateFilterable extends Filterable {
}
