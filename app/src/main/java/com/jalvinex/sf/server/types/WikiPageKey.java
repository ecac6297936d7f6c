/*
 * Identifies a wiki page by guid, reporting the single WikiPageType instance as its type.
 */
package com.jalvinex.sf.server.types;

/**
 * Key of a wiki page.
 */
public class WikiPageKey extends ItemKey {

    private static final long serialVersionUID = 1L;

    public WikiPageKey(String guid) {
        super(guid);
    }

    public ObjectType getObjectType() {
        return WikiPageType.getType();
    }
}
