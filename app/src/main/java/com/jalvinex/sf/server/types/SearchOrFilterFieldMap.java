package com.jalvinex.sf.server.types;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * The criteria of a saved search or filter by field name: String[] for text and selections, Date
 * for dates and Boolean for flags.
 */
public class SearchOrFilterFieldMap extends HashMap {

    private static final long serialVersionUID = 1L;

    public SearchOrFilterFieldMap() {
    }

    /**
     * @param fieldMap the criteria to copy
     */
    public SearchOrFilterFieldMap(Map fieldMap) {
        super(fieldMap);
    }

    public void putStringValues(String fieldName, String[] values) {
        put(fieldName, values);
    }

    public void putDateValue(String fieldName, Date value) {
        put(fieldName, value);
    }

    public void putBooleanValue(String fieldName, Boolean value) {
        put(fieldName, value);
    }
}
