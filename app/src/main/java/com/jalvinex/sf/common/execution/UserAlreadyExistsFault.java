package com.jalvinex.sf.common.execution;

import org.apache.axis.AxisFault;

/**
 * SOAP fault returned by an SCM integration server when the user to create already exists there.
 */
public class UserAlreadyExistsFault extends AxisFault {

    private static final long serialVersionUID = 1L;

    public UserAlreadyExistsFault(String message) {
        super(message);
    }
}
