package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;

/**
 * SOAP client of the daemon of a Subversion server. The server checks the access of the users
 * itself by asking this site, so the daemon offers only the operations on the server and its
 * repositories that all SCM daemons offer.
 */
public class SubversionSoapStub extends ScmSoapStub {

    /**
     * @see ScmSoapStub#ScmSoapStub(boolean, String, int, String, String, int, int)
     */
    public SubversionSoapStub(boolean secure, String host, int port, String soapPath, String sharedSecret,
            int timeout, int syncPermissionsTimeout) throws ExternalSystemInvalidException {
        super(secure, host, port, soapPath, sharedSecret, timeout, syncPermissionsTimeout);
    }
}
