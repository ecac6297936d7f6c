package com.jalvinex.sf.server.types;

/**
 * Type handler for Strings.
 *
 */
public class StringHandler implements TypeHandler {

    /**
     * All objects are valid.
     *
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        return true;
    }

    /**
     * Returns the exact String passed in.
     *
     * @param string String to return.
     * @return Object a String, the String passed in
     */
    public Object convertFromString(String string) {
        return string;
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a String value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        if (object == null) {
            return null;
        }
        return object.toString();
    }
}
