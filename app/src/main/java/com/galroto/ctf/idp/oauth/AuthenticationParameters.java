package com.galroto.ctf.idp.oauth;

import java.util.Map;

/**
 * Parameters posted to the token endpoint by the client to obtain an authorization grant.
 */
public interface AuthenticationParameters {

    /**
     * Returns the parameters supplied by the grant.
     */
    public abstract Map<String, String> getGrantParameters();

    /**
     * Sets the parameters supplied by the grant.
     */
    public abstract void setGrantParameters(Map<String, String> grantParameters);

    /**
     * Flag carried with the grant telling the authenticator whether password expiry may be
     * ignored.
     */
    public abstract boolean isIgnorePasswordExpiry();

    public abstract void setIgnorePasswordExpiry(boolean ignorePasswordExpiry);

}
