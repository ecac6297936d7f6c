/*
 * Round-trips the shipped mail transport descriptor through a registry held in a map. The
 * descriptor read from its XML is deployed with deployToRegistry, and a fresh TransportDef then
 * reads back the key named EmailTransport under the transports root. The test checks that the
 * implementation class is EmailTransport, that it implements MessageTransport, and that the
 * configuration parameters are exactly the SMTP host and port. The proxy answers only the registry
 * calls this round trip makes.
 */
package com.jalvinex.sf.server.apps.sfmain.messaging;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.galroto.ctf.registry.service.RegistryService;
import com.jalvinex.sf.server.services.messaging.MessageTransport;
import com.jalvinex.sf.server.types.RegPath;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;

/**
 * The shipped mail transport descriptor, deployed to the registry as TransportDeployer does and read back as the
 * messaging service and the transport read it.
 */
public class TransportDefTest {

    /** A registry in memory: each key's path with its values. */
    private static RegistryService registry(Map<String, Map<String, String>> keys) {
        // Each call is taken to have a RegPath as its first argument. Any method not handled
        // throws UnsupportedOperationException, so a change in the registry calls TransportDef
        // makes shows up here as a failure.
        return (RegistryService) Proxy.newProxyInstance(RegistryService.class.getClassLoader(),
            new Class<?>[] {RegistryService.class}, (proxy, method, args) -> {
                String path = ((RegPath) args[0]).getPath();
                switch (method.getName()) {
                    case "registryKeyExists":
                        return keys.containsKey(path);
                    case "createRegistryPath":
                        // putIfAbsent keeps the values already stored under an existing path.
                        keys.putIfAbsent(path, new HashMap<String, String>());
                        return args[0];
                    case "createRegistryKey":
                        // A child key is the parent path joined with the given name; creating it
                        // again replaces its values with an empty map.
                        RegPath child = new RegPath((RegPath) args[0], (String) args[1]);
                        keys.put(child.getPath(), new HashMap<String, String>());
                        return child;
                    case "setRegistryValue":
                        // Setting a value on a path that was never created throws
                        // NullPointerException, because keys.get returns null for it.
                        keys.get(path).put((String) args[1], (String) args[2]);
                        return null;
                    case "getRegistryValue":
                        return keys.get(path).get(args[1]);
                    case "getChildRegistryKeys":
                        // Children are found by scanning every stored path and keeping those whose
                        // parent path equals the asked path, so only direct children are returned,
                        // in no set order.
                        Set<RegPath> children = new HashSet<RegPath>();
                        for (String key : keys.keySet()) {
                            RegPath parent = new RegPath(key).getParentKeyPath();
                            if (parent != null && path.equals(parent.getPath())) {
                                children.add(new RegPath(key));
                            }
                        }
                        return children;
                    default:
                        throw new UnsupportedOperationException(method.getName());
                }
            });
    }

    @Test
    public void theDeployedDescriptorReadsBackWithItsClassAndParameters() throws Exception {
        TransportDef descriptor = new TransportDef();
        descriptor.readFromDescriptor(TransportDefTest.class.getResource("/META-INF/deploy/transport-mail.xml"));
        Map<String, Map<String, String>> keys = new HashMap<String, Map<String, String>>();
        // The root path is stored up front so that registryKeyExists reports it and values and
        // children can hang under it.
        keys.put("/", new HashMap<String, String>());
        RegistryService registry = registry(keys);
        descriptor.deployToRegistry(registry);

        TransportDef deployed = new TransportDef();
        // The read succeeds only if deployment stored the transport under exactly this name below
        // TRANSPORTS_ROOT.
        deployed.readFromRegistry(registry, new RegPath(TransportRegistryKeys.TRANSPORTS_ROOT, "EmailTransport"));
        assertEquals(EmailTransport.class.getName(), deployed.getImplementationClass());
        assertTrue(MessageTransport.class.isAssignableFrom(Class.forName(deployed.getImplementationClass())));
        Map<String, String> expected = new HashMap<String, String>();
        expected.put("mail.smtp.host", "localhost");
        expected.put("mail.smtp.port", "3025");
        // Comparing whole maps also checks that no other parameter was deployed.
        assertEquals(expected, deployed.getConfigParams());
    }
}
