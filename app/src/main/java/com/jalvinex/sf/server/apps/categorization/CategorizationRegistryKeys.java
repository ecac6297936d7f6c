package com.jalvinex.sf.server.apps.categorization;

import com.jalvinex.sf.server.types.RegPath;

/**
 * Keys of the project categorization settings in the registry.
 */
public class CategorizationRegistryKeys {

    /** The key holding the categorization settings (whether categorization is enabled). */
    public static final RegPath CATEGORIZATION_ROOT = new RegPath(RegPath.ROOT, "categorization");

    private CategorizationRegistryKeys() {
    }
}
