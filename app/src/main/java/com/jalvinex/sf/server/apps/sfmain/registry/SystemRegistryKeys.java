package com.jalvinex.sf.server.apps.sfmain.registry;

import com.jalvinex.sf.server.types.RegPath;

/**
 * Keys of the site settings in the registry.
 */
public class SystemRegistryKeys {

    /** The key holding the site settings (such as the site mode). */
    public static final RegPath CONFIG_PATH = new RegPath(RegPath.ROOT, "config");

    private SystemRegistryKeys() {
    }
}
