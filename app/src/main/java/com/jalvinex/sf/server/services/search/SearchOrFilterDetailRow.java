package com.jalvinex.sf.server.services.search;

import com.jalvinex.sf.server.types.ValueMap;

/**
 * A saved search or filter with the criteria it searches for, by field name.
 */
public class SearchOrFilterDetailRow extends SearchOrFilterRow {

    private static final long serialVersionUID = 3541069262829116906L;

    private ValueMap mCriteriaField;

    /**
     * @return the criteria, by field name
     */
    public ValueMap getCriteriaField() {
        return mCriteriaField;
    }

    public void setCriteriaField(ValueMap criteriaField) {
        mCriteriaField = criteriaField;
    }
}
