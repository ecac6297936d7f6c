/*
 * Provides an SCM SOAP stub that sends nothing: invoke ignores its arguments and always returns
 * null.
 */
package com.jalvinex.sf.server.integration.scm.soap;

import com.jalvinex.sf.server.services.integration.ExternalSystemInvalidException;

import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

public class MockScmSoapStub extends ScmSoapStub {

    public MockScmSoapStub() throws ExternalSystemInvalidException {
        // Passes a non-HTTPS localhost:8080 endpoint and the largest int for both timeout values.
        super(false, "localhost", 8080, "/", "secret", Integer.MAX_VALUE,
                Integer.MAX_VALUE);
    }

    public Object invoke(String method, Object[] params)
            throws RemoteException, ServiceException {
        // Do nothing since this is a mock stub.
        return null;
    }

}
