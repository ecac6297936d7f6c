/*
 * Declares the persistence operations for OAuth configuration. It covers create, find, list and
 * remove for grant types, services, clients and identity providers, with update methods only for
 * clients and identity providers. It also covers create, find and remove for OIDC authorization
 * codes, and reading and replacing a client secret. The client methods take sets of
 * JPAOAuthService and JPAOAuthGrantType, so callers pass JPA entities rather than the domain
 * interfaces.
 */
package com.galroto.ctf.ejb.oauth.domain;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.ejb.common.domain.Repository;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthGrantType;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthService;

import java.util.Set;

/**
 * Defines the operations of the OAuth configuration domain model.
 */
public interface OAuthConfigRepository extends Repository {

    OAuthGrantType createGrantType(String grantType,
                                           boolean isCustom, String currentUserId);

    /**
     * The JPA implementation returns null when no row matches, as do the other single-row finders
     * below.
     */
    OAuthGrantType findGrantType(int id);

    OAuthGrantType findGrantTypeByType(String grantType);

    Iterable<OAuthGrantType> findAllGrantTypes();

    void removeOAuthGrantType(OAuthGrantType oAuthGrantType);

    OAuthService createOAuthService(String serviceId, String claims,
                                            String currentUserId);

    OAuthService findService(int id);
    
    /**
     * Keyed by the serviceId string, while findService takes the numeric id.
     */
    OAuthService findServiceById(String serviceId);

    Iterable<OAuthService> findAllServices();

    void removeOAuthService(OAuthService oAuthService);

    OAuthClient createOAuthClient(String clientId, String clientDescription,
            String clientSecret, int tokenLifetime,
            Set<JPAOAuthService> services, Set<JPAOAuthGrantType> grantTypes,
            String redirectUris, String currentUserId);

    /**
     * tokenLifetime is a boxed Integer here but a primitive int in createOAuthClient.
     */
    void setOAuthClient(OAuthClient oAuthClient,
            String clientDescription, Integer tokenLifetime,
            Set<JPAOAuthService> services, Set<JPAOAuthGrantType> grantTypes,
            String redirectUris, String currentUserId);

    OAuthClient findClient(int id);
    OAuthClient findClientById(String clientId);

    Iterable<OAuthClient> findAllClients();

    void removeOAuthClient(OAuthClient oAuthClient);

    OidcAuthCode createOidcAuthCode(String clientId, String authCode,
                                            String loggedUser, String authParams);

    OidcAuthCode findOidcAuthCodeById(int id);

    OidcAuthCode findOidcAuthCodeByAuthCode(String authCode);

    void removeOidcAuthCode(OidcAuthCode oidcAuthCode);

    /**
     * Yields only the secret string for a client id, or null when no client matches.
     */
    String getClientSecret(String clientId);

    void setClientSecret(OAuthClient oAuthClient,
                          String clientSecret,
                          String currentUserId);

    OAuthIDP createOAuthIDP(String name,
                            boolean useFederatedLogin,
                            String currentUserId);

    /**
     * Looks up by numeric primary key rather than by name.
     */
    OAuthIDP findOAuthIDPBySurrogateId(int surrogateId);

    void setOAuthIDP(OAuthIDP oAuthIDP, boolean useFederatedLogin, String currentUserId);

    void removeOAuthIDP(OAuthIDP oAuthIDP);

    Iterable<OAuthIDP> findAllOAuthIDP();

    OAuthIDP findOAuthIDPByName(String name);

    /**
     * Returns the single IDP the enabled query matches, or null when none does.
     */
    OAuthIDP findFederatedLoginEnabledIDP();

}
