package com.jalvinex.sf.common;

import org.apache.axis.AxisFault;

/**
 * SOAP fault wrapping an exception raised while serving a SOAP call. The fault code names the
 * class of the wrapped exception ("Server." followed by its simple name), the fault string is its
 * message and the exception itself is kept as the detail.
 */
public class SfSoapFault extends AxisFault {

    private static final long serialVersionUID = 1L;

    /**
     * @param exception the exception to report to the SOAP client, may be null
     */
    public SfSoapFault(Exception exception) {
        super("Server." + ((exception == null) ? "UnknownError" : exception.getClass().getSimpleName()),
                (exception == null) ? null : exception.getMessage(), null, null);
        detail = exception;
    }

    /**
     * For subclasses that report a fault of their own rather than wrap an exception.
     *
     * @param message the fault string
     */
    protected SfSoapFault(String message) {
        super(message);
    }
}
