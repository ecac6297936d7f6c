/*
 * Holds the session id, username, authentication methods and authentication time taken from a
 * token, in final fields set once by the constructor. Getters return the stored references as
 * given, and no argument is checked for null.
 */
package com.galroto.ctf.oauth.util;

import java.util.Collection;
import java.util.Date;

public class AuthInfo {

    private final Date authenticationTime;
    private final Collection<String> authenticationMethods;
    private final String jSessionId;
    private final String username;

    /**
     * Arguments come in the order session id, username, methods, time, which differs from the
     * field order, so callers must follow this signature.
     */
    public AuthInfo(String jSessionId, String username, Collection<String> authenticationMethods,
        Date authenticationTime) {
        this.authenticationTime = authenticationTime;
        this.authenticationMethods = authenticationMethods;
        this.jSessionId = jSessionId;
        this.username = username;
    }

    public Date getAuthenticationTime() {
        return authenticationTime;
    }

    public Collection<String> getAuthenticationMethods() {
        return authenticationMethods;
    }

    public String getJSessionId() {
        return jSessionId;
    }

    public String getUsername() {
        return username;
    }
}
