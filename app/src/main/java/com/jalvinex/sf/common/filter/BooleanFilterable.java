package com.jalvinex.sf.common.filter;

/**
 * A true/false field that {@link BooleanFilter}s can be set on.
 */
public interface BooleanFilterable extends Filterable {
}
