package com.jalvinex.sf.server.types;

/**
 * Converts the values of one type to and from their String form, as stored or as written in
 * descriptors.
 */
public interface TypeHandler {

    /**
     * @param string the String form of a value
     * @return the value
     * @throws InvalidConversionException if the string is no value of the type
     */
    Object convertFromString(String string);

    /**
     * @param object a value
     * @return its String form
     * @throws InvalidConversionException if the object is no value of the type
     */
    String convertToString(Object object);
}
