package com.jalvinex.sf.server.types;

/**
 * Type handler for Integers, intervenes to make sure that "1024" gets properly converted to a integer value.
 */
public class IntegerHandler implements TypeHandler {

    /**
     * Checks to make sure that <code>object</code> is a java.lang.Integer.
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        return object instanceof java.lang.Integer;
    }

    /**
     * Converts <code>string</code> for an Integer, and returns it. If the
     * string is <code>null</code>, this value will be returned as null.
     * @param string String to convert to Integer.
     * @return Object an Integer representation of of the object passed in
     */
    public Object convertFromString(String string) {
        if (string == null) return null;
        try {
            return Integer.valueOf(string);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Error converting from a string to object: ", string, e);
        }
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a integer value.
     * 
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        try {
            java.lang.Integer integerValue = (java.lang.Integer) object;
            return integerValue.toString();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }


}
