package com.jalvinex.sf.common.filter;

/**
 * A text field that {@link StringFilter}s can be set on.
 */
public interface StringFilterable extends Filterable {

    /**
     * @return the {@link StringFilter} operations (its <code>EQUALS</code>, <code>IN</code> and other
     *         constants) the field supports
     */
    int[] getStringFilterOperations();
}
