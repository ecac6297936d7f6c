/*
 * Stores and looks up OAuth configuration through JPA entities: grant types, services, clients,
 * identity providers and OIDC authorization codes, using helpers inherited from JPARepository.
 * Each create method builds a new JPA entity, stamps it with a single creation Date, passes it to
 * newJPAObject and returns it. Each remove method casts the interface object back to its JPA class
 * before calling removeJPAObject, so callers must pass objects of those JPA classes. Most
 * single-row lookups run a named query and turn a missing row into a logged null. The set methods
 * only change fields on the given object and call no persistence helper.
 */
package com.galroto.ctf.ejb.oauth.domain;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.util.IterableAdapter;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.ejb.common.domain.JPARepository;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthClient;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthGrantType;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthIDP;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthService;
import com.galroto.ctf.server.oauth.jpa.JPAOidcAuthCode;

import java.util.Date;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

/**
 * An implementation of the OAuthConfigRepository interface.
 */
@Dependent
public class JPAOAuthConfigRepository extends JPARepository implements OAuthConfigRepository {

    /**
     * Used only for warnings from the single-row lookups when no row matches.
     */
    private static final Logger smLogger =
            Logger.getLogger(JPAOAuthConfigRepository.class);

    public JPAOAuthConfigRepository() {
    }

    /**
     * Creator and last modifier are both currentUserId. No check for an existing row with the same
     * type string is made here, so if duplicates were stored, findGrantTypeByType would throw
     * NonUniqueResultException.
     */
    public OAuthGrantType createGrantType(String grantType, boolean isCustom,
                                          String currentUserId) {
        // One Date instance feeds both the created and last-modified stamps, so a new row shows
        // identical times. The version is fixed at 99, as in the service, client and IDP creates.
        Date date = new Date();
        JPAOAuthGrantType oAuthGrantType = new JPAOAuthGrantType();
        oAuthGrantType.setGrantType(grantType);
        oAuthGrantType.setIsCustom(isCustom);
        oAuthGrantType.setVersion(99);
        oAuthGrantType.setDateCreated(date);
        oAuthGrantType.setCreatedById(currentUserId);
        oAuthGrantType.setDateLastModified(date);
        oAuthGrantType.setLastModifiedById(currentUserId);
        // The same object handed to newJPAObject is returned, so the caller sees whatever state
        // that helper leaves on it.
        newJPAObject(oAuthGrantType);
        return oAuthGrantType;
    }

    /**
     * getSingleResult throws NoResultException when nothing matches, which is caught, logged with
     * the id and mapped to null. A NonUniqueResultException is not caught and reaches the caller.
     */
    public OAuthGrantType findGrantType(int id) {
        TypedQuery<JPAOAuthGrantType> query =
                getEntityManager().createNamedQuery("findGrantTypeById",
                        JPAOAuthGrantType.class);
        query.setParameter("id", id);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching grant type configuration found for Id:"+id);
            return null;
        }
    }

    /**
     * Same null-on-miss handling as findGrantType, keyed by the grant type string. For example, an
     * unknown type is logged and yields null.
     */
    public OAuthGrantType findGrantTypeByType(String grantType) {
        TypedQuery<JPAOAuthGrantType> query =
                getEntityManager().createNamedQuery("findGrantTypeByType", JPAOAuthGrantType.class);
        query.setParameter("grantType", grantType);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching grant type configuration found for type:" + grantType);
            return null;
        }
    }

    /**
     * Goes through the inherited createNamedQueryWithCache rather than the entity manager
     * directly. The raw IterableAdapter lets the JPA list be returned as an Iterable of the
     * interface type.
     */
    public Iterable<OAuthGrantType> findAllGrantTypes() {
        TypedQuery<JPAOAuthGrantType> query =
                createNamedQueryWithCache("findAllGrantTypes", JPAOAuthGrantType.class);
        return new IterableAdapter(query.getResultList());
    }

    /**
     * The cast throws ClassCastException for any OAuthGrantType that is not a JPAOAuthGrantType.
     */
    public void removeOAuthGrantType(OAuthGrantType oAuthGrantType) {
        removeJPAObject((JPAOAuthGrantType) oAuthGrantType);
    }

    /**
     * Claims are stored as a single string exactly as given. The stamps and version 99 follow
     * createGrantType.
     */
    public OAuthService createOAuthService(String serviceId, String claims,
                                           String currentUserId) {
        Date date = new Date();
        JPAOAuthService oAuthService = new JPAOAuthService();
        oAuthService.setServiceId(serviceId);
        oAuthService.setClaims(claims);
        oAuthService.setVersion(99);
        oAuthService.setDateCreated(date);
        oAuthService.setCreatedById(currentUserId);
        oAuthService.setDateLastModified(date);
        oAuthService.setLastModifiedById(currentUserId);
        newJPAObject(oAuthService);
        return oAuthService;
    }

    /**
     * Keyed by the numeric id, not the serviceId string used by findServiceById. Returns null on a
     * miss, as findGrantType does.
     */
    public OAuthService findService(int id) {
        TypedQuery<JPAOAuthService> query =
                getEntityManager().createNamedQuery("findServiceById",
                        JPAOAuthService.class);
        query.setParameter("id", id);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching service configuration found for Id:"+id);
            return null;
        }
    }

    public OAuthService findServiceById(String serviceId) {
        TypedQuery<JPAOAuthService> query =
                getEntityManager().createNamedQuery("findServiceByServiceId", JPAOAuthService.class);
        query.setParameter("serviceId", serviceId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching service configuration found for serviceId Id:" + serviceId);
            return null;
        }
    }

    /**
     * Uses the cached-query helper, like findAllGrantTypes.
     */
    public Iterable<OAuthService> findAllServices() {
        TypedQuery<JPAOAuthService> query =
                createNamedQueryWithCache("findAllServices", JPAOAuthService.class);
        return new IterableAdapter(query.getResultList());
    }

    public void removeOAuthService(OAuthService oAuthService) {
        removeJPAObject((JPAOAuthService) oAuthService);
    }

    /**
     * The secret and the redirect URIs string are handed to the entity exactly as passed, with no
     * transformation in this method. The service and grant type sets must already hold JPA
     * entities.
     */
    @Override
    public OAuthClient createOAuthClient(String clientId, String clientDescription,
            String clientSecret, int tokenLifetime,
            Set<JPAOAuthService> services, Set<JPAOAuthGrantType> grantTypes,
            String redirectUris, String currentUserId) {
        Date date = new Date();
        JPAOAuthClient oAuthClient = new JPAOAuthClient();
        oAuthClient.setClientId(clientId);
        oAuthClient.setClientDescription(clientDescription);
        oAuthClient.setClientSecret(clientSecret);
        oAuthClient.setTokenLifetime(tokenLifetime);
        oAuthClient.setVersion(99);
        oAuthClient.setDateCreated(date);
        oAuthClient.setCreatedById(currentUserId);
        oAuthClient.setDateLastModified(date);
        oAuthClient.setLastModifiedById(currentUserId);
        oAuthClient.setServices(services);
        oAuthClient.setGrantTypes(grantTypes);
        oAuthClient.setRedirectUris(redirectUris);
        newJPAObject(oAuthClient);
        return oAuthClient;
    }

    /**
     * Works on any OAuthClient, with no cast. clientId, the secret and the creation stamps are
     * left unchanged; the secret changes only through setClientSecret. Nothing here calls
     * newJPAObject or the entity manager.
     */
    @Override
    public void setOAuthClient(OAuthClient oAuthClient,
                               String clientDescription, Integer tokenLifetime,
                               Set<JPAOAuthService> services,
                               Set<JPAOAuthGrantType> grantTypes,
                               String redirectUris, String currentUserId) {
        // Only the last-modified pair is refreshed; version is not touched.
        Date date = new Date();
        oAuthClient.setClientDescription(clientDescription);
        oAuthClient.setTokenLifetime(tokenLifetime);
        oAuthClient.setServices(services);
        oAuthClient.setGrantTypes(grantTypes);
        oAuthClient.setRedirectUris(redirectUris);
        oAuthClient.setDateLastModified(date);
        oAuthClient.setLastModifiedById(currentUserId);
    }

    /**
     * Client lookups use createNamedQueryWithCache, unlike the single-row grant type and service
     * lookups. A miss is logged and returns null.
     */
    @Override
    public OAuthClient findClient(int id) {
        TypedQuery<JPAOAuthClient> query =
                createNamedQueryWithCache("findClientById", JPAOAuthClient.class);
        query.setParameter("id", id);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching client configuration found for Id:"+id);
            return null;
        }
    }

    @Override
    public OAuthClient findClientById(String clientId) {
        TypedQuery<JPAOAuthClient> query =
                createNamedQueryWithCache("findClientByClientId", JPAOAuthClient.class);
        query.setParameter("clientId", clientId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching client configuration found for client Id:" + clientId);
            return null;
        }
    }

    /**
     * Wrapped in the raw IterableAdapter, as the other find-all methods are.
     */
    @Override
    public Iterable<OAuthClient> findAllClients() {
        TypedQuery<JPAOAuthClient> query =
                createNamedQueryWithCache("findAllClients", JPAOAuthClient.class);
        return new IterableAdapter(query.getResultList());
    }

    @Override
    public void removeOAuthClient(OAuthClient oAuthClient) {
        removeJPAObject((JPAOAuthClient) oAuthClient);
    }

    /**
     * Unlike the other creates, this sets no version, creator or last-modified fields. Only the
     * creation date is stamped, and authParams is stored as one string.
     */
    @Override
    public OidcAuthCode createOidcAuthCode(String clientId, String authCode,
                                               String loggedUser, String authParams) {
        Date date = new Date();
        JPAOidcAuthCode oidcAuthCode = new JPAOidcAuthCode();
        oidcAuthCode.setClientId(clientId);
        oidcAuthCode.setAuthCode(authCode);
        oidcAuthCode.setLoggedUser(loggedUser);
        oidcAuthCode.setDateCreated(date);
        oidcAuthCode.setAuthParams(authParams);
        newJPAObject(oidcAuthCode);
        return oidcAuthCode;
    }

    /**
     * Returns null on a miss, with the id logged.
     */
    @Override
    public OidcAuthCode findOidcAuthCodeById(int id) {
        TypedQuery<JPAOidcAuthCode> query =
                getEntityManager().createNamedQuery("findById", JPAOidcAuthCode.class);
        query.setParameter("id",id);
        try {
            return query.getSingleResult();
        }  catch (NoResultException e) {
            smLogger.warn("No matching oidc auth code found for Id:"+id);
            return null;
        }
    }

    /**
     * A duplicate code would make getSingleResult throw NonUniqueResultException, which is not
     * caught.
     */
    @Override
    public OidcAuthCode findOidcAuthCodeByAuthCode(String authCode) {
        TypedQuery<JPAOidcAuthCode> query =
                getEntityManager().createNamedQuery("findByAuthCode", JPAOidcAuthCode.class);
        query.setParameter("authCode",authCode);
        try {
            return query.getSingleResult();
        }  catch (NoResultException e) {
            // The auth code is a credential and is kept out of the log.
            smLogger.warn("No matching oidc auth code found for auth code");
            return null;
        }
    }

    @Override
    public void removeOidcAuthCode(OidcAuthCode oidcAuthCode) {
        removeJPAObject((JPAOidcAuthCode) oidcAuthCode);
    }

    /**
     * Selects only the secret through a String-typed query instead of loading the whole client. It
     * returns null on a miss, and the log line names the client id, never a secret.
     */
    @Override
    public String getClientSecret(String clientId) {
        TypedQuery<String> query =
                createNamedQueryWithCache("getClientSecret", String.class);
        query.setParameter("clientId", clientId);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No client secret found for client:" + clientId);
            return null;
        }
    }

    /**
     * Stores the new secret as given and refreshes the modified stamps. Like setOAuthClient, it
     * calls no persistence helper.
     */
    @Override
    public void setClientSecret(OAuthClient oAuthClient,
                                  String clientSecret,
                                  String currentUserId) {
        Date date = new Date();
        oAuthClient.setClientSecret(clientSecret);
        oAuthClient.setDateLastModified(date);
        oAuthClient.setLastModifiedById(currentUserId);

    }

    /**
     * The entity is held through the interface type, so the cast back to JPAOAuthIDP is needed for
     * newJPAObject. It gets the same stamps and version 99 as the other creates.
     */
    @Override
    public OAuthIDP createOAuthIDP(String name, boolean useFederatedLogin,
                                   String currentUserId) {
        Date currentDate = new Date();
        OAuthIDP oAuthIDP = new JPAOAuthIDP();
        oAuthIDP.setName(name);
        oAuthIDP.setUseFederatedLogin(useFederatedLogin);
        oAuthIDP.setCreatedById(currentUserId);
        oAuthIDP.setLastModifiedById(currentUserId);
        oAuthIDP.setDateCreated(currentDate);
        oAuthIDP.setDateLastModified(currentDate);
        oAuthIDP.setVersion(99);
        newJPAObject((JPAOAuthIDP)oAuthIDP);
        return oAuthIDP;
    }

    /**
     * EntityManager.find on the primary key returns null for a missing id, with no warning logged,
     * unlike the query-based lookups.
     */
    @Override
    public OAuthIDP findOAuthIDPBySurrogateId(int surrogateId) {
        return getEntityManager().find(JPAOAuthIDP.class, surrogateId);
    }

    /**
     * Returns null on a miss, with the name logged.
     */
    @Override
    public OAuthIDP findOAuthIDPByName(String name) {
        TypedQuery<JPAOAuthIDP> query =
                getEntityManager().createNamedQuery("findIDPByName", JPAOAuthIDP.class);
        query.setParameter("name", name);
        try {
            return query.getSingleResult();
        } catch (NoResultException e) {
            smLogger.warn("No matching Identity provider found for name: " + name);
            return null;
        }
    }

    /**
     * Only the federated-login flag and the modified stamps change; this method cannot rename an
     * IDP.
     */
    @Override
    public void setOAuthIDP(OAuthIDP oAuthIDP, boolean useFederatedLogin, String currentUserId) {
        oAuthIDP.setUseFederatedLogin(useFederatedLogin);
        oAuthIDP.setLastModifiedById(currentUserId);
        oAuthIDP.setDateLastModified(new Date());
    }

    @Override
    public void removeOAuthIDP(OAuthIDP oAuthIDP) {
        removeJPAObject((JPAOAuthIDP) oAuthIDP);
    }

    /**
     * Uses the entity manager directly, not createNamedQueryWithCache as the other find-all
     * methods do.
     */
    @Override
    public Iterable<OAuthIDP> findAllOAuthIDP() {
        return new IterableAdapter(getEntityManager().
                createNamedQuery("findAllIDP", JPAOAuthIDP.class)
                .getResultList());
    }

    /**
     * Returns null without logging when no IDP matches. If more than one matches, the
     * NonUniqueResultException from getSingleResult reaches the caller.
     */
    @Override
    public OAuthIDP findFederatedLoginEnabledIDP() {
        try {
            return getEntityManager().
                    createNamedQuery("findEnabledIDP", JPAOAuthIDP.class).getSingleResult();
        } catch (NoResultException e) {
            return null;
        }
    }

}
