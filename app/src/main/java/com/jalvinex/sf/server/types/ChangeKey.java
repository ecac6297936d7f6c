/*
 * Typed key for a change, built from a guid passed to ObjectKey.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a change.
 */
public class ChangeKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ChangeKey(String guid) {
        super(guid);
    }
}
