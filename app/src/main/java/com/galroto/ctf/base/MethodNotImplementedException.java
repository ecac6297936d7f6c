package com.galroto.ctf.base;

/**
 * Thrown by a method that is not implemented for the object it is called on.
 */
public class MethodNotImplementedException extends SfSystemException {

    private static final long serialVersionUID = 2203394719546541021L;

    public MethodNotImplementedException() {
        super("Method not implemented");
    }

    /**
     * @param message what is not implemented
     */
    public MethodNotImplementedException(String message) {
        super(message);
    }
}
