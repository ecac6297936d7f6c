package com.galroto.ctf.base.util;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * Static helpers for arrays.
 */
public final class ArrayUtil {

    private ArrayUtil() {
    }

    /**
     * Joins the values with the delimiter between them.
     *
     * @return the joined string; an empty string for a <code>null</code> array
     */
    public static String arrayToString(Object[] values, String delimiter) {
        if (values == null) {
            return "";
        }
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                result.append(delimiter);
            }
            result.append(values[i]);
        }
        return result.toString();
    }

    /**
     * Splits an array into consecutive parts of <code>size</code> elements; the last part holds
     * the rest. Example: 2,500 values and size 1,000 give parts of 1,000, 1,000 and 500.
     *
     * @param values the array to split
     * @param size the number of elements in each part, at least 1
     * @return the parts, each of the same array type as <code>values</code>
     */
    @SuppressWarnings("unchecked")
    public static <T> T[][] partition(T[] values, int size) {
        if (size < 1) {
            throw new IllegalArgumentException("Partition size must be at least 1: " + size);
        }
        int partCount = (values.length + size - 1) / size;
        T[][] parts = (T[][]) Array.newInstance(values.getClass(), partCount);
        for (int i = 0; i < partCount; i++) {
            parts[i] = Arrays.copyOfRange(values, i * size, Math.min(values.length, (i + 1) * size));
        }
        return parts;
    }
}
