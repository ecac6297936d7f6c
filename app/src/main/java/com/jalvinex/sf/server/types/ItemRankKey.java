package com.jalvinex.sf.server.types;

/**
 * Key of an item rank.
 */
public class ItemRankKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public ItemRankKey(String guid) {
        super(guid);
    }
}
