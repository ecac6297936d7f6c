package com.jalvinex.sf.common.filter;

/**
 * A field holding several selected values (a multi-select or user field) that
 * {@link ArtifactMultiselectFilter}s and {@link DocumentMultiselectFilter}s can be set on.
 */
public interface MultiselectFilterable extends Filterable {
}
