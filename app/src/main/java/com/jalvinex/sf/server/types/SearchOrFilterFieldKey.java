package com.jalvinex.sf.server.types;

/**
 * Key of a search or filter field.
 */
public class SearchOrFilterFieldKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public SearchOrFilterFieldKey(String guid) {
        super(guid);
    }
}
