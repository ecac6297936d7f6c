package com.jalvinex.sf.common.filter;

/**
 * A field whose text is searched (as words, not as a whole value) by {@link SearchFilter}s.
 */
public interface SearchFilterable extends Filterable {
}
