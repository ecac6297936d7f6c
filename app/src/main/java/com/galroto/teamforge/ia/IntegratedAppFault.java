package com.galroto.teamforge.ia;

import javax.xml.ws.WebFault;

/**
 * Raised when an integrated application reports a failure or cannot be reached as expected.
 */
@WebFault(name = "IntegratedAppFault", targetNamespace = "http://www.collab.net/teamforge/integratedapp")
public class IntegratedAppFault extends Exception {

    private static final long serialVersionUID = 1L;

    /**
     * @param message the failure as reported, e.g. the HTTP reason phrase "Not Found"
     * @param cause the underlying failure (may be <code>null</code>)
     */
    public IntegratedAppFault(String message, Throwable cause) {
        super(message, cause);
    }
}
