package com.jalvinex.sf.server.common.util;

import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;

import javax.xml.namespace.QName;
import javax.xml.rpc.ServiceException;

import org.apache.axis.AxisFault;
import org.apache.axis.client.Call;
import org.apache.axis.client.Service;

/**
 * Makes Axis calls to the SOAP service of one integrated application. Each call is bound to the
 * application's endpoint; its operation name is qualified by the application name.
 */
public class IntegratedAppRemoteService {

    private final String mEndPoint;
    private final String mAppName;

    /**
     * @param endPoint the address of the application's SOAP service
     * @param appName the name of the application
     */
    public IntegratedAppRemoteService(String endPoint, String appName) {
        mEndPoint = endPoint;
        mAppName = appName;
    }

    /**
     * Prepares a call of one operation. The caller adds parameters, type mappings and the return
     * type as needed and invokes it.
     *
     * @param operation the operation name
     * @return a new call of the operation on the application's endpoint
     * @throws RemoteException if the endpoint is not a URL or no call can be made
     */
    public Call getCall(String operation) throws RemoteException {
        try {
            Call call = (Call) new Service().createCall();
            call.setTargetEndpointAddress(new URL(mEndPoint));
            call.setOperationName(new QName(mAppName, operation));
            return call;
        } catch (ServiceException e) {
            throw AxisFault.makeFault(e);
        } catch (MalformedURLException e) {
            throw AxisFault.makeFault(e);
        }
    }
}
