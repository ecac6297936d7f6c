/*
 * Holds the grant parameters posted by a client, together with a flag for ignoring password
 * expiry.
 */
package com.galroto.ctf.idp.oauth;

import java.util.Map;

public class AuthenticationParametersImpl implements AuthenticationParameters {
    private Map<String, String> grantParameters;
    /**
     * Defaults to false until setIgnorePasswordExpiry is called.
     */
    private boolean ignorePasswordExpiry;

    public AuthenticationParametersImpl(Map<String, String> parameters) {
        // Stores the caller's map reference itself, so later changes the caller makes to that map
        // are visible through getGrantParameters.
        this.grantParameters = parameters;
    }

    @Override
    public Map<String, String> getGrantParameters() {
        return grantParameters;
    }

    @Override
    public void setGrantParameters(Map<String, String> parameters) {
        this.grantParameters = parameters;
    }

    @Override
    public boolean isIgnorePasswordExpiry() {
        return ignorePasswordExpiry;
    }

    @Override
    public void setIgnorePasswordExpiry(boolean ignore) {
        this.ignorePasswordExpiry = ignore;
    }
}
