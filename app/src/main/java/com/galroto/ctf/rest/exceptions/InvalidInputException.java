/*
 * Parameter error that always carries the code "invalidinput"; each shorter constructor fills the
 * missing parameter name or message with null and delegates to the two-argument form.
 */
package com.galroto.ctf.rest.exceptions;

import com.galroto.rest.ParameterException;

public class InvalidInputException extends ParameterException {

    private static final long serialVersionUID = 1L;

    public InvalidInputException(String parameter) {
        this(parameter, null);
    }

    public InvalidInputException() {
        this(null);
    }

    public InvalidInputException(String parameter, String message) {
        super("invalidinput", parameter, message);
    }

}
