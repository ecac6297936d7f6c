// Small working replacement for the transport to the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices;

import com.galroto.ce.soap60.webservices.cemain.GalroToSoap;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.axis.AxisFault;
import org.apache.axis.MessageContext;
import org.apache.axis.configuration.SimpleProvider;
import org.apache.axis.handlers.soap.SOAPService;
import org.apache.axis.providers.java.RPCProvider;
import org.apache.axis.server.AxisServer;
import org.apache.axis.transport.http.HTTPSender;
import org.apache.axis.transport.local.LocalSender;
import org.apache.axis.transport.local.LocalTransport;

/**
 * The HTTP sender of the program's Axis clients (client-config.wsdd). A call to &lt;any site&gt;/ce-soap60/services/
 * &lt;service&gt;, the SOAP API that the program calls but does not serve, is served in this JVM by the stand-in service
 * class (GalroTo: GalroToSoap.hasPermission2), so that it reaches the program whatever port the program's server has;
 * every other call goes out over HTTP.
 */
public class LocalServicesSender extends HTTPSender {

    private static final String SERVICES = "/ce-soap60/services/";

    private static AxisServer smServer;

    @Override
    public void invoke(MessageContext context) throws AxisFault {
        String path;
        try {
            path = new URL(context.getStrProp(MessageContext.TRANS_URL)).getPath();
        } catch (MalformedURLException e) {
            throw AxisFault.makeFault(e);
        }
        if (!path.startsWith(SERVICES)) {
            super.invoke(context);
            return;
        }
        context.setProperty(LocalTransport.LOCAL_SERVER, getServer());
        context.setProperty(LocalTransport.REMOTE_SERVICE, path.substring(SERVICES.length()));
        new LocalSender().invoke(context);
    }

    private static synchronized AxisServer getServer() {
        if (smServer == null) {
            SimpleProvider services = new SimpleProvider();
            SOAPService main = new SOAPService(new RPCProvider());
            main.setOption("className", GalroToSoap.class.getName());
            main.setOption("allowedMethods", "hasPermission2");
            services.deployService("GalroTo", main);
            smServer = new AxisServer(services);
        }
        return smServer;
    }
}
