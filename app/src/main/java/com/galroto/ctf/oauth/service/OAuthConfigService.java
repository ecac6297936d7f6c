package com.galroto.ctf.oauth.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.OAuthConfigException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;

import java.net.MalformedURLException;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Local business interface of the OAuthConfigServiceImpl session bean.
 */
public interface OAuthConfigService {

    /**
     * Creates the system grant types, services, clients and IDPs if missing,
     * updates the redirect uris of the web client and adds missing SAML and LDAP configuration.
     */
    void start() throws SfApplicationException;

    /**
     * Gets the specified transient grant type.
     *
     * @param surrogateId The grant type surrogate id.
     * @return The corresponding grant type.
     */
    OAuthGrantType getGrantType(int surrogateId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    Iterable<OAuthGrantType> getAllGrantTypes(String... userSessionKey) throws PermissionDeniedException;

    /**
     * Creates a new transient oauth service in the database with the
     * specified service id, claims which are comma separated scopes and transient user context.
     *
     * @param serviceId The service id
     * @param claims    The service claims.
     * @return The created transient oauth service.
     * @throws PermissionDeniedException
     */
    OAuthService createOAuthService(String serviceId, List<String> claims, String... userSessionKey)
            throws OAuthConfigException, PermissionDeniedException, ObjectAlreadyExistsException;

    /**
     * Get the  oauth service by external id.
     *
     * @param serviceId The service external id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     * @throws PermissionDeniedException
     */
    OAuthService getServiceByServiceId(String serviceId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Get the  oauth service by external id. Bypass access control.
     *
     * @param serviceId The service external id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     */
    OAuthService getServiceByServiceIdInternal(String serviceId, String... userSessionKey) throws NoSuchObjectException;

    /**
     * Get the service for specified surrogate id.
     *
     * @param surrogateId The service surrogate id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     * @throws PermissionDeniedException
     */
    OAuthService getServiceById(int surrogateId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    Iterable<OAuthService> getAllServices(String... userSessionKey) throws PermissionDeniedException;

    void deleteServiceById(int surrogateId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException, OAuthConfigException;

    /**
     * Creates a oauth client.
     *
     * @param clientId          The client Id of the client.
     * @param clientDescription Any additional description for the client
     * @param clientSecret      The client secret of the client
     * @param tokenLifetime     The duration in seconds for which the token will be active.
     * @param services          The oauth services to set for client.
     * @param grantTypes        The oauth grant types to set for client.
     * @return The created oauth client.
     * @throws OAuthConfigException
     * @throws PermissionDeniedException
     */
    OAuthClient createOAuthClient(String clientId, String clientDescription, char[] clientSecret, int tokenLifetime,
            List<Integer> services, List<Integer> grantTypes, String redirectUris, List<String> licenseTypes,
            String... userSessionKey) throws OAuthConfigException, PermissionDeniedException, NoSuchObjectException,
            MalformedURLException, ObjectAlreadyExistsException;

    /**
     * Set the specified oauth client.
     *
     * @param surrogateId       The client surrogate id.
     * @param clientDescription The oauth client description.
     * @param tokenLifetime     The time in seconds for which a token is valid.
     * @param services          The new set of oauth services.
     * @param grantTypes        The new set of oauth grant types.
     * @param redirectUris
     * @param licenseTypes
     * @throws NoSuchObjectException If the oauth client is not found.
     * @throws VersionMismatchException If the supplied version does not match
     *               the current version.
     * @throws PermissionDeniedException If the user does not have pwrmission.
     * @throws ObjectAlreadyExistsException
     * @throws OAuthConfigException
     * @throws MalformedURLException
     */
    void setOAuthClient(int surrogateId, String clientDescription, Integer tokenLifetime, Set<Integer> services,
            Set<Integer> grantTypes, String redirectUris, List<String> licenseTypes, int version,
            String... userSessionKey) throws NoSuchObjectException, VersionMismatchException, PermissionDeniedException,
            ObjectAlreadyExistsException, OAuthConfigException, MalformedURLException;

    /**
     * Get the  oauth client for specified client id.
     *
     * @param clientId The client id
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     * @throws PermissionDeniedException
     */
    OAuthClient getClientByClientId(String clientId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    /**
     * Get the  oauth client for specified client id. Bypass access control.
     *
     * @param clientId The client id
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     */
    OAuthClient getClientByClientIdInternal(String clientId, String... userSessionKey) throws NoSuchObjectException;

    /**
     * Get the client for specified surrogate id.
     *
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     * @throws PermissionDeniedException
     */
    OAuthClient getClientById(int surrogateId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    String getRedirectUrisByClientId(String clientId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException;

    Iterable<OAuthClient> getAllClients(String... userSessionKey) throws PermissionDeniedException;

    void deleteOAuthClient(int surrogateId, String... userSessionKey) throws NoSuchObjectException,
            PermissionDeniedException, OAuthConfigException;

    OidcAuthCode createOidcAuthCode(String clientId, String authCode, String loggedUser, String authParams,
            String... userSessionKey);

    OidcAuthCode getOidcAuthCode(String authCode, String... userSessionKey) throws NoSuchObjectException;

    void deleteOidcAuthCode(int id, String... userSessionKey);

    void verifyClientSecret(String clientId, char[] clientSecret, String... userSessionKey)
            throws NoSuchObjectException, InvalidPasswordException;

    void setClientSecret(int surrogateId, char[] clientSecret, int version, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException, VersionMismatchException;

    OAuthIDP createOAuthIDP(String name, boolean useFederatedLogin, String... userSessionKey)
            throws ObjectAlreadyExistsException, PermissionDeniedException;

    void setOAuthIDP(int surrogateId, boolean useFederatedLogin, int version, String... userSessionKey)
            throws PermissionDeniedException, VersionMismatchException, NoSuchObjectException;

    OAuthIDP getOAuthIDPById(int surrogateId, String... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException;

    void deleteOAuthIDP(int surrogateId, String... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException;

    Iterable<OAuthIDP> getAllOAuthIDP(String... userSessionKey) throws PermissionDeniedException;

    OAuthIDP getFederatedLoginEnabledIDP(String... userSessionKey);

    Iterable<KeyValue> getAllSamlConfig(String... userSessionKey) throws PermissionDeniedException;

    Iterable<KeyValue> getAllLdapConfig(String... userSessionKey) throws PermissionDeniedException;

    /**
     * @param configMap
     * @param userSessionKey
     * @throws PermissionDeniedException
     * Verify if the caller has permissions or not.
     * Iterate through the provided key value list.
     * Verify each key exists in the persisted configuration. Send exception is it doesnt
     * Set the requested keys values
     */
    void updateSamlConfig(Map<String, String> configMap, String... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException;

    /**
     * @param configMap
     * @param userSessionKey
     * @throws PermissionDeniedException
     * Verify if the caller has permissions or not.
     * Iterate through the provided key value list.
     * Verify each key exists in the persisted configuration. Send exception is it doesnt
     * Set the requested keys values
     */
    void updateLdapConfig(Map<String, String> configMap, String... userSessionKey) throws PermissionDeniedException,
            NoSuchObjectException;
}
