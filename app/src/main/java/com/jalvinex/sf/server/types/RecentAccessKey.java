package com.jalvinex.sf.server.types;

/**
 * Key of a recent access.
 */
public class RecentAccessKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public RecentAccessKey(String guid) {
        super(guid);
    }
}
