package com.jalvinex.sf.server.types;

/**
 * Key of a search or filter.
 */
public class SearchOrFilterKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public SearchOrFilterKey(String guid) {
        super(guid);
    }
}
