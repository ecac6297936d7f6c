package com.jalvinex.sf.server.services.scm;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when a large file storage setting of a Git repository is not valid.
 */
public class InvalidLfsParameterException extends SfApplicationException {

    private static final long serialVersionUID = 2740852553013353193L;

    /**
     * @param message what is wrong with the setting
     */
    public InvalidLfsParameterException(String message) {
        super(message);
    }
}
