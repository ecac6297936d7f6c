/*
 * Reports a failure to initialize a named service, with the name appended to a fixed message
 * prefix.
 */
package com.jalvinex.sf.server.services;

import com.galroto.ctf.base.SfSystemException;

public class ServiceInitializationException extends SfSystemException {
    private static final long serialVersionUID = -5738483111709538787L;
    private static final String CODE_INITIALIZATION_ERROR = "Error initializing service: ";

    public ServiceInitializationException(String serviceName) {
        super(CODE_INITIALIZATION_ERROR + serviceName);
    }

    /**
     * Keeps the underlying exception as the cause.
     */
    public ServiceInitializationException(String serviceName, Exception e) {
        super(CODE_INITIALIZATION_ERROR + serviceName, e);
    }
}
