package com.jalvinex.sf.externalintegration;

/**
 * SOAP fault of an external system asked to create an object (e.g. a repository) that it
 * already has.
 */
public class ObjectAlreadyExistsFault extends IntegrationFault {

    private static final long serialVersionUID = -6025290941617216735L;

    /**
     * @param message what already exists
     */
    public ObjectAlreadyExistsFault(String message) {
        super(message);
    }
}
