/*
 * Identifies one wiki page version by guid; getObjectType always returns the shared
 * WikiPageVersionType instance.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a wiki page version.
 */
public class WikiPageVersionKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public WikiPageVersionKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return WikiPageVersionType.getType();
    }
}
