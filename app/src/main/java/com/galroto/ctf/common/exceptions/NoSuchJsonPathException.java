package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a JSON document has nothing at a JSON path. The message is the path.
 */
public class NoSuchJsonPathException extends SfApplicationException {

    private static final long serialVersionUID = 1009760984126038560L;

    /**
     * @param jsonPath the JSON path
     * @param cause the exception that caused this one
     */
    public NoSuchJsonPathException(String jsonPath, Throwable cause) {
        super(jsonPath, cause);
    }
}
