package com.jalvinex.sf.server.services.registry;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RegPath;

/**
 * Thrown when a registry key does not exist.
 */
public class InvalidRegistryKeyException extends SfApplicationException {

    private static final long serialVersionUID = 90598871695284524L;

    private static final String CODE_INVALID_KEY = "Invalid registry key: ";

    /**
     * @param keyPath the key
     */
    public InvalidRegistryKeyException(RegPath keyPath) {
        super(CODE_INVALID_KEY + keyPath);
    }

    /**
     * @param keyPath the key
     * @param cause the failed look-up
     */
    public InvalidRegistryKeyException(RegPath keyPath, Throwable cause) {
        super(CODE_INVALID_KEY + keyPath, cause);
    }
}
