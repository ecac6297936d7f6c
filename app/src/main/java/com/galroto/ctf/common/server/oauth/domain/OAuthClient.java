package com.galroto.ctf.common.server.oauth.domain;

import java.util.Date;
import java.util.Set;

/**
 * A client registered with the OAuth identity provider: its id and secret, the services and
 * grant types it may use, its redirect URIs and the lifetime of its tokens.
 */
public interface OAuthClient {

    /**
     * @return the numeric key of the client, 0 before it is stored
     */
    int getSurrogateId();

    /**
     * @return the client id, as clients send it
     */
    String getClientId();

    String getClientDescription();

    void setClientDescription(String clientDescription);

    /**
     * @param clientSecret the encoded client secret
     */
    void setClientSecret(String clientSecret);

    /**
     * @return the lifetime of the client's tokens
     */
    int getTokenLifetime();

    void setTokenLifetime(int tokenLifetime);

    /**
     * @return the redirect URIs of the client, comma separated
     */
    String getRedirectUris();

    void setRedirectUris(String redirectUris);

    /**
     * @return the services the client may get tokens for
     */
    <T extends OAuthService> Set<T> getServices();

    void setServices(Set<? extends OAuthService> services);

    /**
     * @return the grant types the client may use
     */
    <T extends OAuthGrantType> Set<T> getGrantTypes();

    void setGrantTypes(Set<? extends OAuthGrantType> grantTypes);

    int getVersion();

    Date getDateCreated();

    String getCreatedById();

    Date getDateLastModified();

    void setDateLastModified(Date dateLastModified);

    String getLastModifiedById();

    void setLastModifiedById(String lastModifiedById);
}
