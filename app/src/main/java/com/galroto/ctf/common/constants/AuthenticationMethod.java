package com.galroto.ctf.common.constants;

/**
 * The ways a user can be authenticated. Their values are recorded in the "amr" (authentication
 * methods references) claim of the access tokens issued for the user.
 */
public enum AuthenticationMethod {
    /** By the web session of a signed-in user. */
    AUTHENTICATED_BY_JSESSION("urn:ctf:amr:jsession"),
    /** By username and password. */
    AUTHENTICATED_BY_USERNAME_PASSWORD("urn:ctf:amr:password"),
    /** By an OAuth authorization code. */
    AUTHENTICATED_BY_AUTH_CODE("urn:ctf:amr:authorization_code"),
    /** By the credentials of an OAuth client. */
    AUTHENTICATED_BY_CLIENT_CREDENTIALS("urn:ctf:amr:client_credentials"),
    /** By a request key signed with the integration shared secret. */
    AUTHENTICATED_BY_SCM_REQUEST_KEY("urn:ctf:amr:scm_request_key");

    private final String mAuthMethod;

    private AuthenticationMethod(String authMethod) {
        mAuthMethod = authMethod;
    }

    /**
     * @return the value recorded in access tokens
     */
    public String getAuthMethod() {
        return mAuthMethod;
    }
}
