package com.jalvinex.sf.server.services.core;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.FolderPath;

/**
 * Thrown when an object cannot be moved or copied to the folder a caller named.
 */
public class InvalidDestinationPathException extends SfApplicationException {

    private static final long serialVersionUID = -6667770931565106180L;

    private static final String CODE_INVALID_DESTINATION = "Invalid destination path: ";

    /**
     * @param destination the folder that cannot take the object
     */
    public InvalidDestinationPathException(FolderPath destination) {
        super(CODE_INVALID_DESTINATION + destination);
    }
}
