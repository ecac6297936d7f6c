package com.jalvinex.sf.common.filter;

/**
 * A field whose values are chosen from the values defined for it (a single select field), that
 * {@link FieldValueFilter}s can be set on.
 */
public interface FieldValueFilterable extends Filterable {

    /**
     * @return the same field seen as a text field, to filter on the value text itself
     */
    StringFilterable getStringFilterable();
}
