package com.jalvinex.sf.server.types;

/**
 * Key of an item, an object held in a folder (artifact, document, post...).
 */
public abstract class ItemKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    protected ItemKey(String guid) {
        super(guid);
    }
}
