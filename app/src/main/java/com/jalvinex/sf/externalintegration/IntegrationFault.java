package com.jalvinex.sf.externalintegration;

import com.jalvinex.sf.common.SfSoapFault;

/**
 * SOAP fault of the integration with an external system (an SCM server or its daemon): the
 * server refused a request, could not be reached, or the request key did not verify.
 */
public class IntegrationFault extends SfSoapFault {

    private static final long serialVersionUID = 2493585302779611451L;

    /**
     * @param message what went wrong
     */
    public IntegrationFault(String message) {
        super(message);
    }
}
