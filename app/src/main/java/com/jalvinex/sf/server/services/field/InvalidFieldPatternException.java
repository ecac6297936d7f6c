package com.jalvinex.sf.server.services.field;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the pattern (regular expression) of a text field is not valid.
 */
public class InvalidFieldPatternException extends SfApplicationException {

    private static final long serialVersionUID = 3214086945176568875L;

    /**
     * @param message what is wrong with the pattern
     */
    public InvalidFieldPatternException(String message) {
        super(message);
    }
}
