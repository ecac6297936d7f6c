package com.jalvinex.sf.server.services.core;

import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Map;

/**
 * Comparisons of data object property values, to find out whether an update changes anything.
 */
public final class DOUtil {

    private DOUtil() {
    }

    /**
     * Whether two property values are the same: both null, or equal; arrays are equal if their
     * elements are, dates if they name the same instant.
     *
     * @param value1 the first value, may be null
     * @param value2 the second value, may be null
     * @return true if the values are the same
     */
    public static boolean compare(Object value1, Object value2) {
        if (value1 == null || value2 == null) {
            return value1 == value2;
        }
        if (value1.getClass().isArray() && value2.getClass().isArray()) {
            return Arrays.deepEquals(new Object[] {value1}, new Object[] {value2});
        }
        if (value1 instanceof Date && value2 instanceof Date) {
            return ((Date) value1).getTime() == ((Date) value2).getTime();
        }
        return value1.equals(value2);
    }

    /**
     * Whether two value maps (e.g. the flexible field values of two copies of an object) agree on
     * the entries they have in common: an entry that only one of the maps has is not compared.
     *
     * @param values1 the first map, may be null
     * @param values2 the second map, may be null
     * @return true if every key of both maps has the same value in both
     */
    public static boolean compareCommonEntries(Map values1, Map values2) {
        if (values1 == null || values2 == null) {
            return true;
        }
        for (Iterator iterator = values1.entrySet().iterator(); iterator.hasNext();) {
            Map.Entry entry = (Map.Entry) iterator.next();
            if (values2.containsKey(entry.getKey()) && !compare(entry.getValue(), values2.get(entry.getKey()))) {
                return false;
            }
        }
        return true;
    }
}
