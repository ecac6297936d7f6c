package com.jalvinex.sf.server.services.statistics;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when the settings for pushing statistics to the external .NET service are missing or
 * wrong.
 */
public class SfDotNetConfigurationException extends SfApplicationException {

    private static final long serialVersionUID = 69894924692602706L;

    /**
     * @param message the error message
     */
    public SfDotNetConfigurationException(String message) {
        super(message);
    }
}
