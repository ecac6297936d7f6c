// Small working replacement for the client stub factory of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.rmi.RemoteException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Makes client stubs for the services of the SOAP API. A stub implements the service interface and
 * sends each method call as an RPC style SOAP 1.1 request to &lt;services URL&gt;/&lt;service&gt;,
 * where the service name is the interface name without the leading "I" and the trailing "Soap"
 * (IGalroToSoap is served as "GalroTo"). Arguments are sent as text elements in0, in1, ...;
 * methods may return String or nothing.
 */
public final class ClientSoapStubFactory {

    private static final String SOAP_ENV = "http://schemas.xmlsoap.org/soap/envelope/";

    private ClientSoapStubFactory() {
    }

    /**
     * @param soapInterface the service interface
     * @param servicesUrl the address of the SOAP services, e.g. "https://host/ce-soap60/services"
     * @return a stub implementing the interface
     */
    public static Object getSoapStub(Class<?> soapInterface, String servicesUrl) {
        final String endpoint = servicesUrl + "/" + getServiceName(soapInterface);
        InvocationHandler handler = new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                if (method.getDeclaringClass() == Object.class) {
                    if (method.getName().equals("equals")) {
                        return proxy == args[0];
                    } else if (method.getName().equals("hashCode")) {
                        return System.identityHashCode(proxy);
                    }
                    return "SOAP stub for " + endpoint;
                }
                return call(endpoint, method, args);
            }
        };
        return Proxy.newProxyInstance(soapInterface.getClassLoader(), new Class<?>[] { soapInterface }, handler);
    }

    /**
     * IGalroToSoap gives "GalroTo".
     */
    static String getServiceName(Class<?> soapInterface) {
        String name = soapInterface.getSimpleName();
        if (name.startsWith("I") && name.length() > 1 && Character.isUpperCase(name.charAt(1))) {
            name = name.substring(1);
        }
        if (name.endsWith("Soap")) {
            name = name.substring(0, name.length() - "Soap".length());
        }
        return name;
    }

    private static Object call(String endpoint, Method method, Object[] args) throws RemoteException {
        Class<?> returnType = method.getReturnType();
        if (returnType != String.class && returnType != void.class) {
            throw new UnsupportedOperationException("Return type " + returnType.getName() + " of " + method.getName());
        }
        try {
            byte[] request = createRequest(endpoint, method.getName(), args);
            HttpURLConnection connection = (HttpURLConnection) new URL(endpoint).openConnection();
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
            connection.setRequestProperty("SOAPAction", "\"\"");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request);
            } finally {
                out.close();
            }
            int status = connection.getResponseCode();
            InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            if (in == null) {
                throw new RemoteException("HTTP " + status + " from " + endpoint);
            }
            Document response;
            try {
                response = newDocumentBuilder().parse(in);
            } finally {
                in.close();
            }
            Element body = firstChildElement(response.getDocumentElement(), "Body");
            Element result = body == null ? null : firstChildElement(body, null);
            if (result == null) {
                throw new RemoteException("Empty SOAP response from " + endpoint);
            }
            if ("Fault".equals(result.getLocalName())) {
                Element faultString = firstChildElement(result, "faultstring");
                throw new RemoteException(faultString == null ? "SOAP fault" : faultString.getTextContent());
            }
            if (returnType == void.class) {
                return null;
            }
            Element value = firstChildElement(result, null);
            return value == null || "true".equals(value.getAttributeNS("http://www.w3.org/2001/XMLSchema-instance", "nil"))
                ? null : value.getTextContent();
        } catch (RemoteException e) {
            throw e;
        } catch (Exception e) {
            throw new RemoteException("Error calling " + method.getName() + " at " + endpoint, e);
        }
    }

    private static byte[] createRequest(String endpoint, String operation, Object[] args) throws Exception {
        Document document = newDocumentBuilder().newDocument();
        Element envelope = document.createElementNS(SOAP_ENV, "soapenv:Envelope");
        document.appendChild(envelope);
        Element body = document.createElementNS(SOAP_ENV, "soapenv:Body");
        envelope.appendChild(body);
        Element call = document.createElementNS("urn:" + endpoint.substring(endpoint.lastIndexOf('/') + 1), "ns1:" + operation);
        body.appendChild(call);
        if (args != null) {
            for (int i = 0; i < args.length; i++) {
                Element arg = document.createElement("in" + i);
                if (args[i] != null) {
                    arg.setTextContent(String.valueOf(args[i]));
                }
                call.appendChild(arg);
            }
        }
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        StringWriter writer = new StringWriter();
        transformer.transform(new DOMSource(document), new StreamResult(writer));
        return writer.toString().getBytes(StandardCharsets.UTF_8);
    }

    private static DocumentBuilder newDocumentBuilder() throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        // Responses come from the network; no DTDs or external entities are read.
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setExpandEntityReferences(false);
        return factory.newDocumentBuilder();
    }

    /**
     * @param localName the local name to look for, or null for any element
     */
    private static Element firstChildElement(Element parent, String localName) {
        for (Node node = parent.getFirstChild(); node != null; node = node.getNextSibling()) {
            if (node.getNodeType() == Node.ELEMENT_NODE
                    && (localName == null || localName.equals(node.getLocalName()))) {
                return (Element) node;
            }
        }
        return null;
    }
}
