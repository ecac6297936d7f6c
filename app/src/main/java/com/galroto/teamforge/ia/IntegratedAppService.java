/*
 * Builds a JAX-WS client `Service` for IntegratedAppService and hands out typed
 * `IntegratedAppSoap` port proxies. The static block resolves the default WSDL URL once, when the
 * class loads. If that URL is malformed, it only logs at INFO and leaves `WSDL_LOCATION` null,
 * which the no-URL constructors then pass on to `Service`. Every constructor forwards to
 * `javax.xml.ws.Service`, using `SERVICE` as the service name unless one is given. Both getters
 * then ask that `Service` for the port named by `IntegratedAppSOAP`.
 */
package com.galroto.teamforge.ia;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;
import javax.xml.ws.Service;
import javax.xml.ws.WebEndpoint;
import javax.xml.ws.WebServiceClient;
import javax.xml.ws.WebServiceFeature;

@WebServiceClient(name = "IntegratedAppService", 
	                  wsdlLocation = "file:/u1/workspace/module/application/IntegratedAppTestRest/src/main/wsdl/integratedapp.wsdl",
                      targetNamespace = "http://www.collab.net/teamforge/integratedapp") 
public class IntegratedAppService extends javax.xml.ws.Service {

    /**
     * Assigned exactly once by the static block; null when the default URL could not be built.
     */
    public static final URL WSDL_LOCATION;

    /**
     * Qualified name of the service element looked up in the WSDL by every constructor that takes
     * no explicit service name.
     */
    public static final QName SERVICE = new QName("http://www.collab.net/teamforge/integratedapp", "IntegratedAppService");
    /**
     * Port name handed to `getPort`; it selects which endpoint in the WSDL the proxy is bound to.
     */
    public static final QName IntegratedAppSOAP = new QName("http://www.collab.net/teamforge/integratedapp", "IntegratedAppSOAP");
    static {
        // A local is used because a static final field may be assigned only once, so the
        // assignment waits until after the try/catch.
        URL url = null;
        try {
            url = new URL("file:/u1/workspace/module/application/IntegratedAppTestRest/src/main/wsdl/integratedapp.wsdl");
        } catch (MalformedURLException e) {
            // On failure, nothing is thrown; class loading continues and `WSDL_LOCATION` ends up
            // null.
            Logger.getLogger(IntegratedAppService.class.getName())
                .log(Level.INFO, 
                     "Can not initialize the default wsdl from {0}", "file:/u1/workspace/module/application/IntegratedAppTestRest/src/main/wsdl/integratedapp.wsdl");
        }
        WSDL_LOCATION = url;
    }

    public IntegratedAppService(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public IntegratedAppService(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    /**
     * Uses both class defaults, so it depends on the static block having produced a usable URL.
     */
    public IntegratedAppService() {
        super(WSDL_LOCATION, SERVICE);
    }
    
    /**
     * The features configure the whole service, not a single port.
     */
    public IntegratedAppService(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public IntegratedAppService(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public IntegratedAppService(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     *
     * @return
     *     returns IntegratedAppSoap
     */
    @WebEndpoint(name = "IntegratedAppSOAP")
    public IntegratedAppSoap getIntegratedAppSOAP() {
        // Returns a dynamic proxy implementing `IntegratedAppSoap`, whose method calls become SOAP
        // requests to the IntegratedAppSOAP port.
        return super.getPort(IntegratedAppSOAP, IntegratedAppSoap.class);
    }

    /**
     * 
     * @param features
     *            A list of {@link javax.xml.ws.WebServiceFeature} to configure on the proxy. Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns IntegratedAppSoap
     */
    @WebEndpoint(name = "IntegratedAppSOAP")
    public IntegratedAppSoap getIntegratedAppSOAP(WebServiceFeature... features) {
        // Same lookup as above, with the given features applied to this proxy only.
        return super.getPort(IntegratedAppSOAP, IntegratedAppSoap.class, features);
    }

}
