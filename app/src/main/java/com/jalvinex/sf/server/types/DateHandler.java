package com.jalvinex.sf.server.types;

import java.util.Date;

/**
 * Type handler for Date fields, intervenes to make sure that the numbers in the database are correctly converted to the
 * right dates. Conversions from string to Date are tricky because neither will necessarily agree on what is the proper
 * format of a date to appear.
 *
 */

public class DateHandler implements TypeHandler {
    /**
     * Checks to make sure that <code>object</code> is a java.util.Date.
     *
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        return object instanceof java.util.Date;
    }

    /**
     * Converts <code>string</code> for a timestamp representing the time since the january 1, 1970. If the string is <code>null</>,
     * "" or "-1", this value will be returned as null.
     *
     * @param string String to convert to Date.
     * @return Object a Date representation of of the object passed in
     */
    public Object convertFromString(String string) {
        try {
            if ("".equals(string) || string == null || "-1".equals(string)) {
                return null;
            }
            return new Date(Long.parseLong(string));
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Error converting from a string to object: ", string, e);
        }
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a Timestamp value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the Date passed in
     */
    public String convertToString(Object object) {
        try {
            if (object == null) {
                return "";
            }
            return String.valueOf(((java.util.Date) object).getTime());
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
