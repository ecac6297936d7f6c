package com.jalvinex.sf.server.apps.sfmain.messaging;

import com.jalvinex.sf.server.types.RegPath;

/**
 * Keys of the message transports in the registry: one key per transport under the root.
 */
public class TransportRegistryKeys {

    /** The key under which each message transport has its key. */
    public static final RegPath TRANSPORTS_ROOT = new RegPath(RegPath.ROOT, "transports");

    private TransportRegistryKeys() {
    }
}
