package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a value is added to a field that has it already.
 */
public class FieldValueAlreadyExistsException extends SfApplicationException {

    private static final long serialVersionUID = 7588608254218380961L;

    private static final String CODE_VALUE_EXISTS = "Field value already exists: ";

    /**
     * @param fieldName the name of the field
     * @param value the value
     */
    public FieldValueAlreadyExistsException(String fieldName, String value) {
        super(CODE_VALUE_EXISTS + value + " (field " + fieldName + ")");
    }
}
