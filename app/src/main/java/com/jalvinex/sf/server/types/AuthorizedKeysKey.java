package com.jalvinex.sf.server.types;

/**
 * Key of a user's set of authorized (SSH) keys.
 */
public class AuthorizedKeysKey extends ObjectKey {

    private static final long serialVersionUID = 1L;

    public AuthorizedKeysKey(String guid) {
        super(guid);
    }
}
