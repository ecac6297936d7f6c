// Small working replacement for a marshaler of the remote SOAP API (ce-soap60), written from the project's callers.
package com.galroto.ce.soap60.webservices.tracker;

import java.beans.Introspector;
import java.beans.PropertyDescriptor;

/**
 * Turns the server's artifact data object into the SOAP data object that the custom event handlers of API level 6.2
 * get, and back: ApiHelper finds it by name and calls getInstance, rmiToSoap and soapToRmi. The properties of the same
 * name and type are copied.
 */
public class Artifact2SoapDOMarshaler {

    private static final Artifact2SoapDOMarshaler INSTANCE = new Artifact2SoapDOMarshaler();

    public static Artifact2SoapDOMarshaler getInstance() {
        return INSTANCE;
    }

    public Object rmiToSoap(Object artifact) {
        return artifact == null ? null : copy(artifact, new Artifact2SoapDO());
    }

    public Object soapToRmi(Object soap) {
        try {
            return soap == null ? null : copy(soap, Class.forName("com.jalvinex.sf.server.services.tracker.ArtifactDO")
                .getDeclaredConstructor().newInstance());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Object copy(Object from, Object to) {
        try {
            PropertyDescriptor[] sources = Introspector.getBeanInfo(from.getClass()).getPropertyDescriptors();
            for (PropertyDescriptor target : Introspector.getBeanInfo(to.getClass()).getPropertyDescriptors()) {
                for (PropertyDescriptor source : sources) {
                    if (source.getName().equals(target.getName()) && source.getReadMethod() != null
                            && target.getWriteMethod() != null && target.getPropertyType() == source.getPropertyType()) {
                        target.getWriteMethod().invoke(to, source.getReadMethod().invoke(from));
                    }
                }
            }
            return to;
        } catch (ReflectiveOperationException | java.beans.IntrospectionException e) {
            throw new IllegalStateException(e);
        }
    }
}
