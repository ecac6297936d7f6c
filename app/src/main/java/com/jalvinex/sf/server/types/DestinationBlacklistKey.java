package com.jalvinex.sf.server.types;

/**
 * Key of a destination blacklist.
 */
public class DestinationBlacklistKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public DestinationBlacklistKey(String guid) {
        super(guid);
    }
}
