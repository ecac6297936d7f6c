/*
 * Signals that a service name is already registered, with a message made of a fixed prefix
 * followed by the given name.
 */
package com.jalvinex.sf.server.services;

import com.galroto.ctf.base.SfSystemException;

public class DuplicateServiceException extends SfSystemException {
    private static final long serialVersionUID = -2463788609738097043L;
    private static final String CODE_DUPLICATE_SERVICE = "Service already exists: ";

    public DuplicateServiceException(String serviceName) {
        super(CODE_DUPLICATE_SERVICE + serviceName);
    }
}
