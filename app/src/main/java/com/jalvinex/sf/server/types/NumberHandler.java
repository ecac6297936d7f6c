package com.jalvinex.sf.server.types;

/**
 * Type handler for any kind of number object, Bigint, Int, TinyInt, etc... intervenes to make sure that "1024" gets
 * properly converted to the most appropriate number value.
 */
public class NumberHandler implements TypeHandler {

    /**
     * Checks to make sure that <code>object</code> is an instance of java.lang.Number, which is the base class for
     * every kind of number.
     *
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        return object instanceof Number;
    }

    /**
     * Converts <code>string</code> to succinct number form, either an integer, long, float or double.
     *
     * @param value String to convert to a number.
     * @return Object a Number representation of the string passed in
     */
    public Object convertFromString(String value) {
        try {
            /**
             * Convert to a double to ensure a fair comparison
             */
            Double doubleValue = Double.valueOf(value);
            // is an int
            if ((value.indexOf('.')) == -1) {
                // overflow
                if (doubleValue > Long.MAX_VALUE || doubleValue < Long.MIN_VALUE) {
                    return doubleValue;
                } else {
                    Long longValue = Long.valueOf(value);
                    if (longValue > Integer.MAX_VALUE || longValue < Integer.MIN_VALUE) {
                        return longValue;
                    }
                    return Integer.valueOf(value);
                }
            }
            //is a float
            else {
                // overflow
                if (doubleValue > Float.MAX_VALUE || doubleValue < -Float.MAX_VALUE) {
                    return doubleValue;
                }
                return Float.valueOf(value);
            }
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Error converting from a string to object: ", value, e);
        }
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a number value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        try {
            java.lang.Number numberValue = (java.lang.Number) object;
            return numberValue.toString();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
