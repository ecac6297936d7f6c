package com.jalvinex.sf.server.services.application;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the application registry holds no preference of the given name. The message is the
 * name.
 */
public class NoSuchPreferenceException extends SfApplicationException {

    private static final long serialVersionUID = 4451133384117572185L;

    /**
     * @param preferenceName the name of the preference
     */
    public NoSuchPreferenceException(String preferenceName) {
        super(preferenceName);
    }
}
