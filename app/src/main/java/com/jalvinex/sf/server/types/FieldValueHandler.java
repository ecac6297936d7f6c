package com.jalvinex.sf.server.types;

/**
 * Type handler for the <code>FieldValue</code> values of fields.
 */
public class FieldValueHandler implements TypeHandler {

    /**
     * Converts the database value <code>string</code> to the user value. 
     * @param string String to convert.
     * @return the user value for the String passed in
     */
    public Object convertFromString(String string) {
        if (string == null) {
            return null;
        }
        return FieldValueUtil.getUserValueFromDatabaseValue(string);
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a FieldValue value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        return (String) object;
    }
}
