/*
 * Signals reporting failures: one constructor wraps a cause under the fixed generic message, and
 * the other carries a caller-supplied message with no cause.
 */
package com.jalvinex.sf.server.services.reporting;

import com.galroto.ctf.base.SfApplicationException;

public class ReportingException extends SfApplicationException {
    private static final long serialVersionUID = 7729971108253346257L;
    public static final String CODE_REPORTING_ERROR = "An unknown error has occurred";

    public ReportingException(Exception causedBy) {
        super(ReportingException.CODE_REPORTING_ERROR, causedBy);
    }

    public ReportingException(String message) {
        super(message);
    }

}
