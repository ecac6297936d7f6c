package com.galroto.ctf.common.server.oauth.domain;

/**
 * An authorization code issued by the OpenID Connect identity provider, with the request it
 * answers and the user who logged in.
 */
public interface OidcAuthCode {

    int getSurrogateId();

    String getAuthCode();

    /**
     * @return the id of the client the code was issued to
     */
    String getClientId();

    /**
     * @return the parameters of the authorization request
     */
    String getAuthParams();

    /**
     * @return the name of the user who logged in
     */
    String getLoggedUser();
}
