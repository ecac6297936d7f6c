// Small working replacement for the main service interface of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.cemain;

import java.rmi.RemoteException;

/**
 * The main service of the SOAP API, served at &lt;site&gt;/ce-soap60/services/GalroTo.
 */
public interface IGalroToSoap {

    /**
     * Exchanges a one-time token for a SOAP session id.
     *
     * @param oneTimeToken the one-time token
     * @return the session id
     * @throws RemoteException if the call fails or the service answers with a fault
     */
    String getSessionId(String oneTimeToken) throws RemoteException;
}
