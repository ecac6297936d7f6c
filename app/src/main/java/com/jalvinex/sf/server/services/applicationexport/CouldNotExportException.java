package com.jalvinex.sf.server.services.applicationexport;

import com.galroto.ctf.base.SfApplicationException;
import java.util.Arrays;

/**
 * Thrown when an export handle cannot export the object asked for. The message is the given text
 * followed by the values it concerns, e.g. "object could not be found: [page1234]".
 */
public class CouldNotExportException extends SfApplicationException {

    private static final long serialVersionUID = 3159263058496384521L;

    /**
     * @param message the error message
     * @param arguments the values the message concerns (e.g. the id of the object); may be null
     */
    public CouldNotExportException(String message, Object[] arguments) {
        super(arguments == null ? message : message + ": " + Arrays.toString(arguments));
    }
}
