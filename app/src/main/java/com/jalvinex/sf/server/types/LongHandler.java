package com.jalvinex.sf.server.types;

/**
 * Type handler for Longs, intervenes to make sure that "1024" gets properly converted to a long value.
 */
public class LongHandler implements TypeHandler {

    /**
     * Checks to make sure that <code>object</code> is a java.lang.Long.
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        return object instanceof java.lang.Long;
    }

    /**
     * Converts <code>string</code> for a long, and returns it. If the string is <code>null</code>, this value will be
     * returned as null.
     *
     * @param string String to convert to Long.
     * @return Object a Long representation of of the object passed in
     */
    public Object convertFromString(String string) {
        if (string == null) {
            return null;
        }
        try {
            return Long.valueOf(string);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Error converting from a string to object: ", string, e);
        }
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a long value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            java.lang.Long longValue = (java.lang.Long) object;
            return longValue.toString();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
