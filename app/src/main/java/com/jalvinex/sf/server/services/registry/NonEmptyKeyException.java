package com.jalvinex.sf.server.services.registry;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RegPath;

/**
 * Thrown when a registry key to delete still has child keys.
 */
public class NonEmptyKeyException extends SfApplicationException {

    private static final long serialVersionUID = -2479825418831908848L;

    private static final String CODE_NON_EMPTY_KEY = "Registry key has child keys: ";

    /**
     * @param keyPath the key
     */
    public NonEmptyKeyException(RegPath keyPath) {
        super(CODE_NON_EMPTY_KEY + keyPath);
    }
}
