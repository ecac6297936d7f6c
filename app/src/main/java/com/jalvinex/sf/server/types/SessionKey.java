package com.jalvinex.sf.server.types;

/**
 * Key of the session a caller works under.
 */
public abstract class SessionKey extends SfKey {

    private static final long serialVersionUID = 1L;

    protected SessionKey(String guid) {
        super(guid);
    }
}
