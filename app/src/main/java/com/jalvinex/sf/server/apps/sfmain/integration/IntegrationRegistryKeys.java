package com.jalvinex.sf.server.apps.sfmain.integration;

import com.jalvinex.sf.server.types.RegPath;

/**
 * Keys of the integration settings in the registry.
 */
public class IntegrationRegistryKeys {

    /** The key under which the integration settings are kept. */
    public static final RegPath INTEGRATION_ROOT = new RegPath(RegPath.ROOT, "integration");

    private IntegrationRegistryKeys() {
    }
}
