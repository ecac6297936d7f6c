package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a field value is longer than the field allows.
 */
public class FieldValueLengthException extends SfApplicationException {

    private static final long serialVersionUID = -4036435053628893676L;

    private static final String CODE_VALUE_TOO_LONG = "Field value too long: ";

    private final String mFieldName;

    /**
     * @param fieldName the name of the field
     * @param maxLength the number of characters the field allows
     */
    public FieldValueLengthException(String fieldName, int maxLength) {
        super(CODE_VALUE_TOO_LONG + fieldName + " (at most " + maxLength + " characters)");
        mFieldName = fieldName;
    }

    /**
     * @return the name of the field
     */
    public String getFieldName() {
        return mFieldName;
    }
}
