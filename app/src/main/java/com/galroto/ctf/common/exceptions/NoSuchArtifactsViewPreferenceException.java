package com.galroto.ctf.common.exceptions;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when an artifacts view preference does not exist. The message is its name.
 */
public class NoSuchArtifactsViewPreferenceException extends SfApplicationException {

    private static final long serialVersionUID = 132389220111662392L;

    /**
     * @param preferenceName the name of the preference
     */
    public NoSuchArtifactsViewPreferenceException(String preferenceName) {
        super(preferenceName);
    }
}
