package com.jalvinex.sf.server.services.statistics;

import com.galroto.ctf.base.SfApplicationException;

/**
 * Thrown when pushing statistics to the external .NET service fails.
 */
public class SfDotNetIntegrationException extends SfApplicationException {

    private static final long serialVersionUID = 215160646330720134L;

    /**
     * @param message the error message
     */
    public SfDotNetIntegrationException(String message) {
        super(message);
    }
}
