package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfSystemException;

/**
 * Thrown when the application registry holds no application of the given name. The message is the
 * name. Unchecked: the registry is asked for the applications its own descriptors name.
 */
public class NoSuchApplicationException extends SfSystemException {

    private static final long serialVersionUID = 4290005665722379344L;

    /**
     * @param applicationName the name of the application
     */
    public NoSuchApplicationException(String applicationName) {
        super(applicationName);
    }
}
