package com.jalvinex.sf.server.types;

/**
 * Thrown by a TypeHandler when a value cannot be converted to or from its String form.
 */
public class InvalidConversionException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    public InvalidConversionException() {
    }

    /**
     * @param message what failed
     * @param value the value that could not be converted
     * @param cause the failure of the conversion
     */
    public InvalidConversionException(String message, Object value, Throwable cause) {
        super(message + value, cause);
    }
}
