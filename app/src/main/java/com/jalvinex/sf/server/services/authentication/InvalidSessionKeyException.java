package com.jalvinex.sf.server.services.authentication;

import com.galroto.ctf.base.SfApplicationException;
import com.jalvinex.sf.server.types.SessionKey;

/**
 * Thrown when a session key (or an access token standing for one) is unknown or no longer valid.
 * The message is the key.
 */
public class InvalidSessionKeyException extends SfApplicationException {

    private static final long serialVersionUID = -5004707683470346862L;

    /**
     * @param sessionKey the session key that is not valid
     */
    public InvalidSessionKeyException(SessionKey sessionKey) {
        super(guidOf(sessionKey));
    }

    /**
     * @param sessionKey the session key that is not valid
     * @param cause the exception that caused this one
     */
    public InvalidSessionKeyException(SessionKey sessionKey, Throwable cause) {
        super(guidOf(sessionKey), cause);
    }

    /**
     * @param key the key or token that is not valid
     */
    public InvalidSessionKeyException(String key) {
        super(key);
    }

    /**
     * @param key the key or token that is not valid
     * @param cause the exception that caused this one
     */
    public InvalidSessionKeyException(String key, Throwable cause) {
        super(key, cause);
    }

    private static String guidOf(SessionKey sessionKey) {
        return (sessionKey == null) ? null : sessionKey.getGuid();
    }
}
