package com.jalvinex.sf.server.types;

import com.galroto.ctf.base.GuidGenerator;

/**
 * Key of a user's login session. Its guid is the id of the stored session.
 */
public class UserSessionKey extends SessionKey {

    private static final long serialVersionUID = 1L;

    /**
     * Creates the key of a new session, with a newly generated guid.
     */
    public UserSessionKey() {
        this(GuidGenerator.newGuid());
    }

    public UserSessionKey(String guid) {
        super(guid);
    }
}
