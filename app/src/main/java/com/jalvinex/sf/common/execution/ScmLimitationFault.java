package com.jalvinex.sf.common.execution;

import org.apache.axis.AxisFault;

/**
 * SOAP fault returned by an SCM integration server when a request exceeds one of its limits,
 * such as the number of users it may hold.
 */
public class ScmLimitationFault extends AxisFault {

    private static final long serialVersionUID = 1L;

    public ScmLimitationFault(String message) {
        super(message);
    }
}
