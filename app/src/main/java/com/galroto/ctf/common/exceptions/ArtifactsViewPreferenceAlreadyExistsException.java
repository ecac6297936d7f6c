package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an artifacts view preference of the same name exists. The message is the name.
 */
public class ArtifactsViewPreferenceAlreadyExistsException extends SfApplicationException {

    private static final long serialVersionUID = 9860844067322085L;

    /**
     * @param preferenceName the name of the preference
     */
    public ArtifactsViewPreferenceAlreadyExistsException(String preferenceName) {
        super(preferenceName);
    }
}
