package com.galroto.ctf.query;

import java.io.Serializable;

/**
 * Field to sort query results by, and the sort direction.
 */
public class SortBy implements Serializable {
    private static final long serialVersionUID = -7088786844412981315L;
    private final String fieldName;
    private final boolean descending;

    /**
     * Public constructor
     *
     * @param fieldName  is filed name
     * @param descending is boolean representation to sort
     */
    public SortBy(final String fieldName, final boolean descending) {
        // fieldName must match a selected field name; otherwise the query drops this sort without
        // any error.
        this.fieldName = fieldName;
        this.descending = descending;
    }

    /**
     * Get field name.
     *
     * @return filed name.
     */
    public String getFieldName() {
        return fieldName;
    }

    /**
     * get descending.
     *
     * @return whether to sort descending
     */
    public boolean isDescending() {
        return descending;
    }

    @Override
    public String toString() {
        return "SortBy{" +
                "fieldName='" + fieldName + '\'' +
                ", descending=" + descending +
                '}';
    }
}
