/*
 * Report handling exception whose message is the given code prefixed with "Invalid report type: ",
 * with an optional wrapped cause.
 */
package com.galroto.ctf.saturn.client.apps.reports.common;

import com.galroto.ctf.base.SfApplicationException;

public class ReportHandleException extends SfApplicationException {

    private static final long serialVersionUID = -3168747207145171051L;

    /**
     * Prepended to every message, e.g. "bar" yields "Invalid report type: bar".
     */
    private static final String CODE_INVALID_REPORT_TYPE = "Invalid report type: ";

    public ReportHandleException(String errorCode) {
        super(CODE_INVALID_REPORT_TYPE + errorCode);
    }

    public ReportHandleException(String errorCode, Exception wrapped) {
        super(CODE_INVALID_REPORT_TYPE + errorCode, wrapped);
    }

}
