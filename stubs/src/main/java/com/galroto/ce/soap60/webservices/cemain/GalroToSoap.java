// Small working replacement for the client classes of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.cemain;

import com.galroto.ce.soap60.webservices.ClientSoapStubFactory;

import java.rmi.RemoteException;

/**
 * The client of the main service of the SOAP API on this site (ApiTool makes one with its no-argument constructor):
 * its calls go to the SOAP services at the address the code names for this site.
 */
public class GalroToSoap implements IGalroToSoap {

    private static final String SERVICES_URL = "http://localhost:8080/ce-soap60/services";

    private final IGalroToSoap mStub = (IGalroToSoap) ClientSoapStubFactory.getSoapStub(IGalroToSoap.class, SERVICES_URL);

    public String getSessionId(String oneTimeToken) throws RemoteException {
        return mStub.getSessionId(oneTimeToken);
    }
}
