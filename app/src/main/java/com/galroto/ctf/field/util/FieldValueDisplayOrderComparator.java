/*
 * Sorts FieldValue objects by ascending display order and implements Serializable so it can travel
 * with serialized collections.
 */
package com.galroto.ctf.field.util;

import com.galroto.ctf.field.model.FieldValue;

import java.io.Serializable;
import java.util.Comparator;

/**
 * Orders field values by their display order, lowest first.
 */
public class FieldValueDisplayOrderComparator implements Comparator<FieldValue>, Serializable {

    private static final long serialVersionUID = 1L;

    @Override
    public int compare(FieldValue value1, FieldValue value2) {
        // Integer.compare avoids the overflow that subtracting two extreme orders could cause;
        // equal orders give 0.
        return Integer.compare(value1.getDisplayOrder(), value2.getDisplayOrder());
    }
}
