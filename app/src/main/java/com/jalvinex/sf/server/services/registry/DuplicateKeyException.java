package com.jalvinex.sf.server.services.registry;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.RegPath;

/**
 * Thrown when a registry key to create exists already.
 */
public class DuplicateKeyException extends SfApplicationException {

    private static final long serialVersionUID = 6776797582677280971L;

    private static final String CODE_DUPLICATE_KEY = "Registry key already exists: ";

    /**
     * @param keyPath the key
     */
    public DuplicateKeyException(RegPath keyPath) {
        super(CODE_DUPLICATE_KEY + keyPath);
    }
}
