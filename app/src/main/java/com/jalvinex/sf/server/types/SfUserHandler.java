/*
 * Passes strings through unchanged in both directions; converting any non-String object, including
 * null, throws InvalidConversionException.
 */
package com.jalvinex.sf.server.types;

public class SfUserHandler implements TypeHandler {
    public Object convertFromString(String string)
    {
        return string;
    }

    public String convertToString(Object object)
    {
        if (object instanceof String)
        {
            return((String)object);
        }
        throw new InvalidConversionException();
    }
}
