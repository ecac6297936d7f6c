package com.jalvinex.sf.common.filter;

/**
 * A field holding the type of an object, that {@link ObjectTypeFilter}s can be set on.
 */
public interface ObjectTypeFilterable extends Filterable {
}
