/*
 * Application exception for adapter-loading failures; the message is always the fixed
 * FAILED_LOADING_ADAPTERS text, with the wrapped exception as its cause.
 */
package com.jalvinex.sf.server.apps.sfmain.integration;

import com.galroto.ctf.base.SfApplicationException;

public class IntegrationServiceException extends SfApplicationException {

    private static final long serialVersionUID = 9094497575880162342L;

    public static final String FAILED_LOADING_ADAPTERS = "Failed Loading Adapters";

    public IntegrationServiceException(Exception e) {
        super(FAILED_LOADING_ADAPTERS, e);
    }

}
