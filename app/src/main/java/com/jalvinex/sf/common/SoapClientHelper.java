package com.jalvinex.sf.common;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.rmi.RemoteException;

import javax.xml.rpc.ServiceException;

import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Calls operations of a SOAP service (RPC style) by name.
 */
public class SoapClientHelper {

    /** Timeout of the reachability check, in milliseconds. */
    private static final int ALIVE_TIMEOUT = 5000;

    /** The call, bound to the service's address. */
    private final Call mCall;

    /**
     * @param endpointUrl the address of the service
     * @throws MalformedURLException if the address is not a URL
     * @throws ServiceException if no call can be made
     */
    public SoapClientHelper(String endpointUrl) throws MalformedURLException, ServiceException {
        URL url = new URL(endpointUrl);
        mCall = (Call) new Service().createCall();
        mCall.setTargetEndpointAddress(url);
    }

    /**
     * @param operation the operation name
     * @param parameters the parameters of the operation
     * @return the result of the operation
     * @throws RemoteException if the call fails or the service returns a fault
     */
    public Object invoke(String operation, Object[] parameters) throws RemoteException {
        mCall.setOperationName(operation);
        return mCall.invoke(parameters);
    }

    /**
     * @param url the address of a server
     * @return true if the server answers an HTTP request within five seconds
     */
    public static boolean isAlive(String url) {
        if (url == null) {
            return false;
        }
        try {
            URLConnection connection = new URL(url).openConnection();
            connection.setConnectTimeout(ALIVE_TIMEOUT);
            connection.setReadTimeout(ALIVE_TIMEOUT);
            if (connection instanceof HttpURLConnection) {
                HttpURLConnection http = (HttpURLConnection) connection;
                http.setRequestMethod("HEAD");
                http.getResponseCode();
                http.disconnect();
            } else {
                connection.connect();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
