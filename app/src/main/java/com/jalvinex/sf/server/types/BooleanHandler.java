package com.jalvinex.sf.server.types;

/**
 * Type handler for Booleans, intervenes to make sure that "t", "true", etc. gets properly converted to a boolean value.
 */
public class BooleanHandler implements TypeHandler {

    //~ Static fields/initializers ---------------------------------------------------------------------------

    private static final String[] smBooleanTrueValues = {"t", "true", "1", "yes", "y"};
    private static final String[] smBooleanFalseValues = {"f", "false", "0", "no", "n"};

    //~ Methods ----------------------------------------------------------------------------------------------

    /**
     * Checks to make sure that <code>object</code> is a java.lang.Boolean.
     *
     * @param object Object to perform validation on.
     * @return True is object is valid, false if it is not
     */
    public boolean validate(Object object) {
        if (!(object instanceof Boolean)) {
            return false;
        }
        return true;
    }

    /**
     * Parses <code>string</code> for a boolean value, such as "true" or "t", and returns a Boolean value.
     * @param string String to convert to Boolean.
     * @return Object a Boolean representation of of the object passed in
     */
    public Object convertFromString(String string) {
        try {
            /**
             * There are many ways to specify a TRUE or True value in a string that is to be converted to a boolean.
             * "1", "t", "true", "yes", "y" are accepted solutions. "0", "f", "false", "no", "n" are accepted false values. 
             */
            for (int i = 0; i < smBooleanTrueValues.length; i++) {
                if (string.compareTo(smBooleanTrueValues[i]) == 0) {
                    return Boolean.TRUE;
                }
            }
            for (int i = 0; i < smBooleanFalseValues.length; i++) {
                if (string.compareTo(smBooleanFalseValues[i]) == 0) {
                    return Boolean.FALSE;
                }
            }
            return Boolean.valueOf(string);
        }
        catch (NumberFormatException e) {
            throw new InvalidConversionException("Error converting from a string to object: ", string, e);
        }
    }

    /**
     * Attempts to convert <code>object</code> to a a string that represents a boolean value.
     *
     * @param object Object to convert to String.
     * @return String a string representation of the object passed in
     */
    public String convertToString(Object object) {
        try {
            java.lang.Boolean booleanValue = (java.lang.Boolean) object;
            return booleanValue.toString();
        }
        catch (Exception e) {
            throw new InvalidConversionException("Error converting from object to string: ", object, e);
        }
    }
}
