/*
 * Exception for a SOAP API level that is not supported; ApiHelper throws it for any level other
 * than "6.1" and "6.2".
 */
package com.jalvinex.sf.server.apps.sfmain.event;

import com.galroto.ctf.base.SfApplicationException;

public class InvalidApiLevelException extends SfApplicationException {

    private static final long serialVersionUID = -8105710480098386743L;

    /**
     * Constructor
     */
    public InvalidApiLevelException(String apiLevel) {
        super("Invalid SOAP API level: " + apiLevel);
    }

}
