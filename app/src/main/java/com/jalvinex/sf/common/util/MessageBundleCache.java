package com.jalvinex.sf.common.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.struts.util.MessageResources;

/**
 * Keeps the Struts message bundles created for the modules, by bundle name, so that a bundle's
 * cached overrides can be dropped when its strings change. Bundles register themselves when
 * they are created.
 */
public final class MessageBundleCache {

    private static final MessageBundleCache smInstance = new MessageBundleCache();

    /** Bundle name to bundle. */
    private final Map<String, MessageResources> mBundles = new ConcurrentHashMap<String, MessageResources>();

    private MessageBundleCache() {
    }

    /**
     * @return the cache shared by the whole application
     */
    public static MessageBundleCache getInstance() {
        return smInstance;
    }

    /**
     * Registers a bundle under its name, replacing any bundle of that name.
     */
    public void putBundle(String name, MessageResources bundle) {
        mBundles.put(name, bundle);
    }

    /**
     * @return true if a bundle of that name is registered
     */
    public boolean hasBundle(String name) {
        return name != null && mBundles.containsKey(name);
    }

    /**
     * @return the bundle of that name, or null
     */
    public MessageResources getBundle(String name) {
        return (name == null) ? null : mBundles.get(name);
    }
}
