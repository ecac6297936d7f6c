package com.galroto.ctf.base.util;

import com.galroto.ctf.base.SfSystemException;

import java.lang.management.ManagementFactory;

import javax.management.JMException;
import javax.management.MBeanServer;
import javax.management.ObjectName;

/**
 * Registers and unregisters the application's MBeans. An MBean is named
 * <code>com.galroto.ctf:type=&lt;type&gt;,name=&lt;name&gt;</code>.
 */
public final class JmxHelperUtil {

    /** The JMX domain of the application's MBeans. */
    private static final String DOMAIN = "com.galroto.ctf";

    private JmxHelperUtil() {
    }

    /**
     * @return the MBean server of the platform (the one the application server uses)
     */
    public static MBeanServer getMBeanServer() {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /**
     * Registers an MBean under the given name and type.
     *
     * @throws SfSystemException if the name is invalid or the MBean cannot be registered
     */
    public static void registerMBean(MBeanServer mbeanServer, Object mbean, String name, String type) {
        try {
            mbeanServer.registerMBean(mbean, createObjectName(name, type));
        } catch (JMException e) {
            throw new SfSystemException("Unable to register MBean " + type + " " + name, e);
        }
    }

    /**
     * Unregisters the MBean of the given name and type, if one is registered.
     *
     * @throws SfSystemException if the name is invalid or the MBean cannot be unregistered
     */
    public static void unregisterMBean(MBeanServer mbeanServer, String name, String type) {
        try {
            ObjectName objectName = createObjectName(name, type);
            if (mbeanServer.isRegistered(objectName)) {
                mbeanServer.unregisterMBean(objectName);
            }
        } catch (JMException e) {
            throw new SfSystemException("Unable to unregister MBean " + type + " " + name, e);
        }
    }

    private static ObjectName createObjectName(String name, String type) throws JMException {
        return new ObjectName(DOMAIN + ":type=" + ObjectName.quote(type) + ",name=" + ObjectName.quote(name));
    }
}
