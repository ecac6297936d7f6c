package com.jalvinex.sf.server.types;

/**
 * Converts the values of fields between the form users see and the form stored in the database,
 * where an empty value is kept as "---", the value of a selection that has none.
 */
public final class FieldValueUtil {

    /** The stored form of an empty value. */
    private static final String DATABASE_EMPTY_VALUE = "---";

    private FieldValueUtil() {
    }

    /**
     * @param userValue a value as users see it
     * @return the value as stored: "---" for null or "", otherwise the value itself
     */
    public static String getDatabaseValueFromUserValue(String userValue) {
        if (userValue == null || userValue.length() == 0) {
            return DATABASE_EMPTY_VALUE;
        }
        return userValue;
    }

    /**
     * @param databaseValue a value as stored
     * @return the value as users see it, which is the stored value
     */
    public static String getUserValueFromDatabaseValue(String databaseValue) {
        return databaseValue;
    }
}
