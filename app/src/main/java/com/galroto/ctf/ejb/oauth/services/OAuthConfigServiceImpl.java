/*
 * Manages the OAuth settings of the application: grant types, services (scopes), clients, identity
 * providers, OIDC authorization codes, and SAML and LDAP key-value settings. At startup, start()
 * seeds the fixed grant types and the services, clients and IDPs listed by SystemOAuthConfig and
 * OAuthConstants, creating only what the repository lacks. It then rewrites the web client's
 * redirect URIs when they differ and adds any missing SAML and LDAP keys. Most public methods
 * first call checkPermissionAndGetId, which requires a super or special user and, for writes, an
 * unexpired license, and then hand storage to OAuthConfigRepository or KeyValueConfigService.
 * Clients refer to grant types and services by surrogate id, and filterGrantTypesAndService turns
 * those ids into entities before storing them; creating a client also creates a special user named
 * after its client id, and deleting a client removes that user.
 */
package com.galroto.ctf.ejb.oauth.services;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.InvalidLicenseException;
import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.InvalidUserFullNameException;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NameAlreadyExistsException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.OAuthConfigException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.exceptions.UserLimitExceededException;
import com.galroto.ctf.common.exceptions.VersionMismatchException;
import com.galroto.ctf.common.server.common.domain.KeyValue;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;
import com.galroto.ctf.common.server.oauth.domain.OAuthIDP;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.common.server.types.ConfigType;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.ejb.SessionContextInterceptor;
import com.galroto.ctf.ejb.TransactionService;
import com.galroto.ctf.ejb.oauth.domain.OAuthConfigRepository;
import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.LdapSPConfiguration;
import com.galroto.ctf.idp.configuration.SamlSPConfiguration;
import com.galroto.ctf.idp.configuration.ServiceConfiguration;
import com.galroto.ctf.idp.configuration.SystemOAuthConfig;
import com.galroto.ctf.keyvalue.service.KeyValueConfigService;
import com.galroto.ctf.oauth.OAuthConstants;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.server.common.jpa.JPAKeyValue;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthGrantType;
import com.galroto.ctf.server.oauth.jpa.JPAOAuthService;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.common.util.NetworkUtil;
import com.jalvinex.sf.common.util.PasswordUtil;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.ejb.TransactionAttribute;
import javax.ejb.TransactionAttributeType;
import javax.inject.Inject;
import javax.interceptor.ExcludeClassInterceptors;
import javax.interceptor.Interceptors;

import org.apache.commons.lang.StringUtils;

/**
 * One shared instance. Bean-managed concurrency means the container adds no locking, so calls may
 * run on it at the same time. Business methods run in a transaction (REQUIRED) and pass through
 * SessionContextInterceptor; start() opts out of the class interceptors.
 */
@Singleton
@Local(OAuthConfigService.class)
@TransactionAttribute(TransactionAttributeType.REQUIRED)
@Interceptors(SessionContextInterceptor.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class OAuthConfigServiceImpl implements OAuthConfigService {
    private Logger smLogger = Logger.getLogger(OAuthConfigService.class);

    @Inject
    TransactionService transactionService;

    @Inject
    UserService userService;

    @Inject
    AccessControlService accessControlService;

    @Inject
    OAuthConfigRepository oAuthConfigRepository;


    @Inject
    private CoreService coreService;


    @Inject
    private KeyValueConfigService keyValueConfigService;

    /**
     * Grant types seeded by start(). Their order does not matter, because clients are later
     * matched by surrogate id. Entries containing "urn:ctf:grant_type:" are stored as custom (the
     * first five); the other five, including the ietf saml2-bearer urn, are not.
     */
    private static final List<String> GRANT_TYPES_LIST = Collections.unmodifiableList(Arrays.asList(
            "urn:ctf:grant_type:jsession",
            "urn:ctf:grant_type:anonymous",
            "urn:ctf:grant_type:scmrequestkey:scmadmin",
            "urn:ctf:grant_type:scmrequestkey:scmviewer",
            "urn:ctf:grant_type:token",
            "password",
            "authorization_code",
            "client_credentials",
            "refresh_token",
            "urn:ietf:params:oauth:grant-type:saml2-bearer"));

    /**
     * Creates the system grant types, services, clients and IDPs if missing,
     * updates the redirect uris of the web client and adds missing SAML and LDAP configuration.
     */
    @ExcludeClassInterceptors
    public void start() throws SfApplicationException {
        // Every create step below first looks the object up and creates it only when it is
        // missing, so running start() again changes nothing that is already stored, apart from the
        // web client's redirect URIs.
        try {
            // Monitoring is switched off only for the duration of seeding; the finally block turns
            // it back on even when a step throws.
            transactionService.setBypassingMonitoring(true);
            SystemOAuthConfig systemOAuthConfig = SystemOAuthConfig.getInstance();
            // The system user id is recorded as the creator of every object seeded here, because
            // no caller session exists at startup.
            String systemUserId = userService.getSystemUserData(UserConstants.SYSTEM_USERSESSION_KEY.getGuid()).getId();
            // Maps surrogate id to grant type string. Client configurations name grant types as
            // strings, and this map turns those names into the ids that createSystemClient
            // expects.
            Map<Integer, String> grantTypeIdMap = new HashMap<>();
            // Values carry the "urn:ctf:services:" prefix because a client configuration's
            // permitted scopes are compared in that prefixed form. For example, service "api" with
            // surrogate id 3 is stored as 3 -> "urn:ctf:services:api".
            Map<Integer, String> serviceIdMap = new HashMap<>();
            for (String grantType : GRANT_TYPES_LIST) {
                OAuthGrantType oAuthGrantType = createSystemGrantType(grantType, systemUserId);
                grantTypeIdMap.put(oAuthGrantType.getSurrogateId(), grantType);
            }
            for (ServiceConfiguration serviceConfig : systemOAuthConfig.getSystemServiceConfigurations()) {
                List<String> claimsList;
                // A service configuration without claims gets an empty list, and String.join then
                // stores an empty claims string instead of failing on null.
                if (serviceConfig.getClaims() == null) {
                    claimsList = new ArrayList<>();
                } else {
                    claimsList = serviceConfig.getClaims();
                }
                OAuthService oAuthService = createSystemService(serviceConfig.getId(), String.join(",", claimsList), systemUserId);
                serviceIdMap.put(oAuthService.getSurrogateId(), "urn:ctf:services:" + oAuthService.getServiceId());
            }
            for (ClientConfiguration clientConfiguration : systemOAuthConfig.getSystemClientConfigurations()) {
                // The grant type and scope ids are picked by name. For example, if "password" has
                // surrogate id 6 and "refresh_token" has id 9, a client permitting both gets the
                // list [6, 9] in whatever order the HashMap keys come out. Names not seeded above
                // are skipped.
                createSystemClient(
                        clientConfiguration.getId(),
                        clientConfiguration.getId(),
                        clientConfiguration.getSecret(),
                        clientConfiguration.getTokenLifetime(),
                        grantTypeIdMap.keySet().stream().filter(i -> clientConfiguration.getPermittedGrantTypes().contains(grantTypeIdMap.get(i))).collect(Collectors.toList()),
                        serviceIdMap.keySet().stream().filter(i -> clientConfiguration.getPermittedScopes().contains(serviceIdMap.get(i))).collect(Collectors.toList()),
                        systemUserId
                );
            }
            // System IDPs are created with federated login off. An IDP already stored keeps its
            // current setting.
            for (String idpName: OAuthConstants.SYSTEM_IDPS) {
                createSystemIDP(idpName, false, systemUserId);
            }

            // The "ctfweb" client must exist by now, either stored earlier or created by the loop
            // above; otherwise NoSuchObjectException ends start().
            OAuthClient authClient = getClientByClientIdInternal("ctfweb");
            String oidcCallbackUrl = NetworkUtil.getAppServerRootUrl() + "/sf/auth/callback";
            String logoutReturnToUrl = NetworkUtil.getAppServerRootUrl() + "/sf/sfmain/do/home";
            // Both URLs go into one string separated by ", ". This is the exact separator
            // validateIfRedirectUriIsValid splits on.
            String redirectUri = oidcCallbackUrl + ", " + logoutReturnToUrl;
            // The client is written only when the stored URIs differ from the computed ones. It is
            // written back with its current description, lifetime, services and grant types, so
            // only the redirect URIs change.
            if(StringUtil.isEmpty(authClient.getRedirectUris()) || !redirectUri.equals(authClient.getRedirectUris())) {
                oAuthConfigRepository.setOAuthClient(authClient, authClient.getClientDescription(), authClient.getTokenLifetime(),
                        authClient.getServices(), authClient.getGrantTypes(), redirectUri, systemUserId);
            }

            // SAML and LDAP keys are added after the OAuth objects. Each adds only the keys its
            // configuration enum defines that are not yet stored.
            createSamlConfig();
            createLdapConfig();
        } finally {
            transactionService.setBypassingMonitoring(false);
            // Locks are cleared with the current session key, or the anonymous key when there is
            // none, whether or not seeding succeeded.
            coreService.clearLocks(transactionService.getUserSessionKeyAnonymousIfNull());
        }
    }

    /**
     * Returns the stored service when one exists. The claims of an existing service are not
     * compared or updated.
     */
    private OAuthService createSystemService(String serviceId, String claims, String userId) {
        OAuthService oAuthService = oAuthConfigRepository.findServiceById(serviceId);
        if (oAuthService==null){
            oAuthService = oAuthConfigRepository.createOAuthService(serviceId, claims, userId);
        }
        return oAuthService;
    }

    private OAuthGrantType createSystemGrantType(String grantType, String userId){
        OAuthGrantType oAuthGrantType = oAuthConfigRepository.findGrantTypeByType(grantType);
        if (oAuthGrantType==null){
            // A grant type counts as custom when its name contains the ctf grant-type urn. For
            // example, "urn:ctf:grant_type:token" is custom and "password" is not.
            boolean isCustom = grantType.indexOf("urn:ctf:grant_type:")>-1;
            oAuthGrantType = oAuthConfigRepository.createGrantType(grantType, isCustom, userId);
        }
        return oAuthGrantType;
    }

    /**
     * Builds a system client only when no client with this id exists. An existing client keeps its
     * grant types, services and secret, even if the configuration has changed since.
     */
    private OAuthClient createSystemClient(final String clientId, final String clientDescription,
                                           final String clientSecret, final int tokenLifeTime,
                                           List<Integer> grantTypes, List<Integer> services, final String userId) {
       OAuthClient oAuthClient = oAuthConfigRepository.findClientById(clientId);
        if (oAuthClient == null) {
            Set<JPAOAuthGrantType> availableGrantTypes = new HashSet<>();
            Set<JPAOAuthService> availableServices = new HashSet<>();
            filterGrantTypesAndService(grantTypes, services, availableGrantTypes, availableServices);
            // An empty secret is treated like no secret, so the client is stored with a null hash.
            // System clients get null redirect URIs here; start() fills them in afterwards for the
            // web client.
            char[] secret = null;
            if (clientSecret != null && clientSecret.length() > 0) {
                secret = clientSecret.toCharArray();
            }
            oAuthClient = oAuthConfigRepository.createOAuthClient(
                    clientId,
                    clientDescription,
                    getHashedClientSecret(secret),
                    tokenLifeTime,
                    availableServices,
                    availableGrantTypes,
                    null,
                    userId);
        }
        return oAuthClient;
    }

    private void createSystemIDP(final String name, final boolean useFederatedLogin, final String currentUserId) {
        OAuthIDP oAuthIDP = oAuthConfigRepository.findOAuthIDPByName(name);
        if (oAuthIDP == null) {
            oAuthConfigRepository.createOAuthIDP(name, useFederatedLogin, currentUserId);
        }
    }

    /**
     * Returns null for a null or empty secret, so a client without a secret has no stored hash.
     * Otherwise it returns the PasswordUtil hash, never the raw characters.
     */
    private String getHashedClientSecret(char[] clientSecret) {
        if (clientSecret == null || clientSecret.length == 0) {
            return null;
        }
        return PasswordUtil.generatePasswordHash(clientSecret);
    }

    /**
     * Gets the specified transient grant type.
     *
     * @param surrogateId The grant type surrogate id.
     * @return The corresponding grant type.
     */
    public OAuthGrantType getGrantType(int surrogateId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Read operations check the user's role but skip the license-expiry check.
        checkPermissionAndGetId(false);
        OAuthGrantType oAuthGrantType = oAuthConfigRepository.findGrantType(surrogateId);
        if (oAuthGrantType == null) {
            throw new NoSuchObjectException("Grant type not found for id:" + surrogateId);
        }
        return oAuthGrantType;
    }

    public Iterable<OAuthGrantType> getAllGrantTypes(String... userSessionKey) throws PermissionDeniedException {
        checkPermissionAndGetId(false);
        return oAuthConfigRepository.findAllGrantTypes();
    }

    /**
     * Creates a new transient oauth service in the database with the
     * specified service id, claims which are comma separated scopes and transient user context.
     *
     * @param serviceId The service id
     * @param claims    The service claims.
     * @return The created transient oauth service.
     * @throws PermissionDeniedException
     */
    public OAuthService createOAuthService(String serviceId, List<String> claims, String... userSessionKey)
            throws OAuthConfigException, PermissionDeniedException, ObjectAlreadyExistsException {
        // Write operations pass true, so an expired license blocks them even for a super user. The
        // returned id becomes the creator of the new service.
        String currentUSerID = checkPermissionAndGetId(true);
        if (serviceId == null || serviceId.isEmpty()) {
            // An empty or null id is rejected before any lookup.
            throw OAuthConfigException.SERVICE_ERROR; // Need valid service id
        }

        // Service ids are unique; a duplicate is reported as ObjectAlreadyExistsException and not
        // as OAuthConfigException.
        OAuthService existingService = oAuthConfigRepository.findServiceById(serviceId);
        if(existingService != null) {
            throw new ObjectAlreadyExistsException("Service already exists for the service id: " + serviceId);
        }

        if (claims == null) {
            claims = new ArrayList<>();
        }
        // Claims are stored as one comma-joined string. For example, ["read", "write"] becomes
        // "read,write", and a null list becomes an empty string.
        return oAuthConfigRepository.createOAuthService(serviceId, String.join(",", claims), currentUSerID);
    }

    /**
     * Get the  oauth service by external id.
     *
     * @param serviceId The service external id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     * @throws PermissionDeniedException
     */
    @Override
    public OAuthService getServiceByServiceId(String serviceId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Lookup is by the external service id string, not the numeric surrogate id used by
        // getServiceById.
        checkPermissionAndGetId(false);
        OAuthService oAuthService = oAuthConfigRepository.findServiceById(serviceId);
        if (oAuthService == null) {
            throw new NoSuchObjectException("No oauth service found for id " + serviceId);
        }
        return oAuthService;
    }

    /**
     * Get the  oauth service by external id. Bypass access control.
     *
     * @param serviceId The service external id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     */
    @Override
    public OAuthService getServiceByServiceIdInternal(String serviceId, String... userSessionKey) throws NoSuchObjectException {
        // Skips checkPermissionAndGetId entirely, so it works without a permitted user, for
        // example during startup-like flows.
        OAuthService oAuthService = oAuthConfigRepository.findServiceById(serviceId);
        if (oAuthService == null) {
            throw new NoSuchObjectException("No oauth service found for id " + serviceId);
        }
        return oAuthService;
    }

    /**
     * Get the service for specified surrogate id.
     *
     * @param surrogateId The service surrogate id
     * @return The oauth service if found.
     * @throws NoSuchObjectException If the service is not found.
     * @throws PermissionDeniedException
     */
    public OAuthService getServiceById(int surrogateId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        checkPermissionAndGetId(false);
        OAuthService oAuthService = oAuthConfigRepository.findService(surrogateId);
        if (oAuthService == null) {
            throw new NoSuchObjectException("No oauth service found for surrogate id " + surrogateId);
        }
        return oAuthService;
    }

    public Iterable<OAuthService> getAllServices(String... userSessionKey) throws PermissionDeniedException {
        checkPermissionAndGetId(false);
        return oAuthConfigRepository.findAllServices();
    }

    public void deleteServiceById(int surrogateId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException, OAuthConfigException {
        // The write check, including license expiry, runs here. getServiceById below repeats the
        // role check without the license check.
        checkPermissionAndGetId(true);
        OAuthService oAuthService = getServiceById(surrogateId);
        // A service linked to any client cannot be deleted; such clients must first drop it
        // through setOAuthClient.
        if (oAuthService.getClients().iterator().hasNext()) {
            throw OAuthConfigException.SERVICE_DELETE_ERROR; // Cannot remove service associated with a client
        }
        oAuthConfigRepository.removeOAuthService(oAuthService);
    }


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
    public OAuthClient createOAuthClient(String clientId, String clientDescription, char[] clientSecret,
                                         int tokenLifetime, List<Integer> services, List<Integer> grantTypes,
                                         String redirectUris, List<String> licenseTypes, String... userSessionKey)
            throws OAuthConfigException, PermissionDeniedException, NoSuchObjectException, MalformedURLException, ObjectAlreadyExistsException {
        // The order of checks matters: permission, required fields, duplicate client id, grant
        // type and service resolution, redirect URI rules, and only then any write.
        String currentUserId = checkPermissionAndGetId(true);
        // A token lifetime of zero or less is rejected, as is a null or empty client id.
        if (clientId == null || clientId.isEmpty() || tokenLifetime <= 0) {
            throw OAuthConfigException.CLIENT_ERROR; // Need valid client id and lifetime
        }

        OAuthClient existingClient = oAuthConfigRepository.findClientById(clientId);
        if(existingClient != null) {
            throw new ObjectAlreadyExistsException("Object already exists for client id: " + clientId);
        }

        Set<JPAOAuthGrantType> availableGrantTypes = new HashSet<>();
        Set<JPAOAuthService> availableServices = new HashSet<>();
        // Unknown ids are dropped without error. For example, grant types [2, 99] with no id 99
        // stored resolve to the grant type with id 2 only.
        filterGrantTypesAndService(grantTypes, services, availableGrantTypes, availableServices);

        // At least one known grant type and one known service must remain after filtering. If
        // every id supplied was unknown, this fails with NoSuchObjectException.
        if (availableGrantTypes.size() == 0) {
            throw new NoSuchObjectException("Need valid grant types.");
        }
        if (availableServices.size() == 0) {
            throw new NoSuchObjectException("Need valid service scopes.");
        }

        // The redirect rules check the ids as supplied. An authorization_code grant needs URIs,
        // and any URIs given must parse as URLs.
        validateRedirectUriIsRequired(grantTypes, redirectUris);
        validateIfRedirectUriIsValid(redirectUris);
        OAuthClient oAuthClient = oAuthConfigRepository.createOAuthClient(clientId, clientDescription,
                getHashedClientSecret(clientSecret), tokenLifetime, availableServices, availableGrantTypes, redirectUris, currentUserId);
        // After the client is stored, a special user with the client id as its name is created
        // unless one already exists. This user carries the requested license types.
        createSpecialUser(clientId, licenseTypes);
        return oAuthClient;
    }

    /**
     * This methid filter the provided grantTypes and services using
     * allGrantTypes and allServices and put them in availableGrantTypes &
     * availableServices.
     *
     * @param grantTypes
     * @param services
     * @param availableGrantTypes
     * @param availableServices
     */
    private void filterGrantTypesAndService(Collection<Integer> grantTypes, Collection<Integer> services,
                                            Set<JPAOAuthGrantType> availableGrantTypes, Set<JPAOAuthService> availableServices) {
        // first fetch all grantTypes and services
        Iterable<OAuthGrantType> allGrantTypes = oAuthConfigRepository.findAllGrantTypes();
        Iterable<OAuthService> allServices = oAuthConfigRepository.findAllServices();

        // The casts require the repository to return JPAOAuthGrantType and JPAOAuthService
        // instances; any other implementation would throw ClassCastException here.
        for (OAuthGrantType oAuthGrantType : allGrantTypes) {
            if (grantTypes.contains(oAuthGrantType.getSurrogateId())) {
                availableGrantTypes.add((JPAOAuthGrantType) oAuthGrantType);
            }
        }

        for (OAuthService oAuthService : allServices) {
            if (services.contains(oAuthService.getSurrogateId())) {
                availableServices.add((JPAOAuthService) oAuthService);
            }
        }
    }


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
    public void setOAuthClient(int surrogateId, String clientDescription, Integer tokenLifetime,
                               Set<Integer> services, Set<Integer> grantTypes, String redirectUris, List<String> licenseTypes, int version,
                               String... userSessionKey) throws NoSuchObjectException, VersionMismatchException, PermissionDeniedException, ObjectAlreadyExistsException, OAuthConfigException, MalformedURLException {
        // The write check comes first; getClientById then adds a role-only check and throws
        // NoSuchObjectException for an unknown id.
        String currentUserId = checkPermissionAndGetId(true);
        OAuthClient client = getClientById(surrogateId, userSessionKey);
        // Optimistic locking: the caller must send the version it last read, so an update based on
        // stale data fails instead of overwriting newer changes.
        if(client.getVersion() != version) {
            throw new VersionMismatchException(client.getClientId());
        }


        // Clients listed in OAuthConstants.SYSTEM_OAUTH_CLIENTS are refused even though the caller
        // passed the permission check.
        if (Arrays.asList(OAuthConstants.SYSTEM_OAUTH_CLIENTS).contains(client.getClientId())) {
            throw new PermissionDeniedException("System defined clients are not allowed to be modified.");
        }

        // Redirect URIs are validated against the requested grant type ids before any filtering or
        // storage.
        validateRedirectUriIsRequired(grantTypes, redirectUris);
        validateIfRedirectUriIsValid(redirectUris);

        Set<JPAOAuthGrantType> availableGrantTypes = new HashSet<>();
        Set<JPAOAuthService> availableServices = new HashSet<>();
        filterGrantTypesAndService(grantTypes, services, availableGrantTypes, availableServices);
        // The given services and grant types replace the client's current ones; unknown ids have
        // already been dropped by the filter.
        oAuthConfigRepository.setOAuthClient(client, clientDescription, tokenLifetime, availableServices,
                availableGrantTypes, redirectUris, currentUserId);
        // A null license list leaves the special user's licenses unchanged. Any non-null list,
        // even an empty one, is sent to setLicensesForSpecialUser.
        if (licenseTypes != null) {
            try {
                userService.setLicensesForSpecialUser(client.getClientId(), licenseTypes, new String[0]);
            } catch (InvalidUsernameException | UserLimitExceededException | InvalidLicenseException e) {
                // User-service failures are rethrown as OAuthConfigException with the original
                // message, so callers only need to handle the configuration exception.
                throw new OAuthConfigException((e).getMessage());
            }
        }
    }

    /**
     * Fetches list of all grant type and verifies provided grant type is a in
     * the list if yes then check redirect uri is empty.
     *
     * @param grantTypes
     * @param redirectUris
     * @throws OAuthConfigException
     */
    private void validateRedirectUriIsRequired(Collection<Integer> grantTypes, String redirectUris) throws OAuthConfigException {
        // Only ids that match a stored grant type are checked; an unknown id can never trigger the
        // rule.
        Iterable<OAuthGrantType> allGrantTypes = oAuthConfigRepository.findAllGrantTypes();

        for (OAuthGrantType oAuthGrantType : allGrantTypes) {
            if (grantTypes.contains(oAuthGrantType.getSurrogateId())) {
                // For example, if the authorization_code grant has surrogate id 7 and grantTypes
                // contains 7, a null or "" redirectUris throws. Other grant types accept empty
                // URIs.
                if ("authorization_code".equals(oAuthGrantType.getGrantType())
                        && StringUtils.isEmpty(redirectUris)) {
                    throw new OAuthConfigException("Redirect Uri is required to create client with authorisation code grant");
                }
            }
        }
    }

    /**
     * Verifies if the redirect uris are valid
     *
     * @param redirectUris
     * @throws MalformedURLException
     */
    private void validateIfRedirectUriIsValid(String redirectUris) throws MalformedURLException {
        // Null or empty input is accepted as "no URIs". The rule requiring them for
        // authorization_code lives in validateIfRedirectUriIsValid's sibling,
        // validateRedirectUriIsRequired.
        if (!StringUtils.isEmpty(redirectUris)) {
            try {
                String[] uris = redirectUris.split(", ");
                for (String uri : uris) {
                    // Each part only has to parse as a java.net.URL; nothing is connected to, and
                    // the URL object is thrown away.
                    new URL(uri);
                }
            } catch (MalformedURLException e) {
                // The original parse message is replaced by a fixed "Invalid URI" text, so the
                // caller does not learn which entry failed.
                throw new MalformedURLException("Invalid URI");
            }
        }
    }

    private void createSpecialUser(String clientId, List<String> licenseTypes) throws OAuthConfigException, PermissionDeniedException {
        try {
            // The user is created only when none exists, so creating a client whose id matches an
            // existing special user reuses that user and ignores licenseTypes.
            if (!userService.isSpecialUser(clientId) ) {
                UserSessionKey[] key = new UserSessionKey[0];
                // The client id is passed as both user name and full name, with an empty session
                // key array.
                userService.createSpecialUser(clientId, clientId, licenseTypes, key);
            }

        } catch (InvalidUsernameException | NameAlreadyExistsException | InvalidUserFullNameException | UserLimitExceededException | InvalidLicenseException e) {
            throw new OAuthConfigException((e).getMessage());
        }
    }

    /**
     * Get the  oauth client for specified client id.
     *
     * @param clientId The client id
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     * @throws PermissionDeniedException
     */
    @Override
    public OAuthClient getClientByClientId(String clientId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // The role check runs before the lookup, so a caller without permission gets
        // PermissionDeniedException even when the client id does not exist.
        checkPermissionAndGetId(false);
        OAuthClient oAuthClient = oAuthConfigRepository.findClientById(clientId);
        if (oAuthClient == null) {
            throw new NoSuchObjectException("No oauth client found for client id " + clientId);
        }
        return oAuthClient;
    }

    /**
     * Get the  oauth client for specified client id. Bypass access control.
     *
     * @param clientId The client id
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     */
    @Override
    public OAuthClient getClientByClientIdInternal(String clientId, String... userSessionKey) throws NoSuchObjectException {
        // No permission check. start() relies on this, because it runs outside the session
        // interceptor.
        OAuthClient oAuthClient = oAuthConfigRepository.findClientById(clientId);
        if (oAuthClient == null) {
            throw new NoSuchObjectException("No oauth client found for client id " + clientId);
        }
        return oAuthClient;
    }

    /**
     * Get the client for specified surrogate id.
     *
     * @return The oauth client if found.
     * @throws NoSuchObjectException If the client is not found.
     * @throws PermissionDeniedException
     */
    public OAuthClient getClientById(int surrogateId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // Lookup is by numeric surrogate id; getClientByClientId looks up by client id string.
        checkPermissionAndGetId(false);
        OAuthClient oAuthClient = oAuthConfigRepository.findClient(surrogateId);
        if (oAuthClient == null) {
            throw new NoSuchObjectException("No oauth client found for surrogate id " + surrogateId);
        }
        return oAuthClient;
    }

    public String getRedirectUrisByClientId(String clientId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException {
        // The permission check and the not-found exception both come from getClientByClientId.
        return getClientByClientId(clientId, userSessionKey).getRedirectUris();
    }

    public Iterable<OAuthClient> getAllClients(String... userSessionKey) throws PermissionDeniedException {
        checkPermissionAndGetId(false);
        return oAuthConfigRepository.findAllClients();
    }

    public void deleteOAuthClient(int surrogateId, String... userSessionKey) throws NoSuchObjectException, PermissionDeniedException, OAuthConfigException {
        // The write check runs here, and getClientById adds its own role check before the
        // system-client test.
        checkPermissionAndGetId(true);
        OAuthClient oAuthClient = getClientById(surrogateId);
        // System clients cannot be deleted, matching the rule in setOAuthClient and
        // setClientSecret.
        if (Arrays.asList(OAuthConstants.SYSTEM_OAUTH_CLIENTS).contains(oAuthClient.getClientId())) {
            throw new PermissionDeniedException("System defined clients are not allowed to be deleted.");
        }
        try {
            // The special user is removed before the client. If removal fails with
            // InvalidUsernameException, the client is kept and CLIENT_DELETE_ERROR is thrown.
            userService.removeSpecialUser(oAuthClient.getClientId(), userSessionKey);
        } catch (InvalidUsernameException e) {
            throw OAuthConfigException.CLIENT_DELETE_ERROR;
        }
        oAuthConfigRepository.removeOAuthClient(oAuthClient);
    }

    /**
     * No permission check; the code is stored with the given client id, logged-in user and
     * parameters as they are.
     */
    public OidcAuthCode createOidcAuthCode(String clientId, String authCode, String loggedUser, String authParams, String... userSessionKey) {
        return oAuthConfigRepository.createOidcAuthCode(clientId, authCode, loggedUser, authParams);
    }

    @Override
    public OidcAuthCode getOidcAuthCode(String authCode, String... userSessionKey) throws NoSuchObjectException {
        // No permission check. An unknown code throws NoSuchObjectException whose message includes
        // the code itself.
        OidcAuthCode oidcAuthCode = oAuthConfigRepository.findOidcAuthCodeByAuthCode(authCode);
        if (oidcAuthCode == null) {
            throw new NoSuchObjectException("Auth code is not found - " + authCode);
        }
        return oidcAuthCode;
    }

    public void deleteOidcAuthCode(int id, String... userSessionKey) {
        // Deleting a code that does not exist is silently ignored, so repeated deletes are
        // harmless.
        OidcAuthCode oidcAuthCode = oAuthConfigRepository.findOidcAuthCodeById(id);
        if (oidcAuthCode != null) {
            oAuthConfigRepository.removeOidcAuthCode(oidcAuthCode);
        }
    }

    /**
     * Common method for checking permissions. The current user must be a super user or a special user.
     *
     * @param checkLicenseExpiry boolean specifying if license expiry is to be checked.
     * @return The current user id.
     * @throws PermissionDeniedException
     */
    private String checkPermissionAndGetId(boolean checkLicenseExpiry) throws PermissionDeniedException {
        // The user id and session key come from the transaction context, not from the
        // userSessionKey varargs the public methods receive.
        String currentUserId = transactionService.getCurrentUserKey();
        UserSessionKey sessionKey = transactionService.getUserSessionKeyAnonymousIfNull();

        try {
            User user = userService.getUserDataById(currentUserId);
            // Only super users and special users pass. Special users are the per-client users
            // created in createSpecialUser.
            if (!user.isSuperUser() && !user.isSpecialUser()) {
                throw new PermissionDeniedException("Permission denied");
            }

            // License expiry is checked only when asked for, which write operations do and read
            // operations do not.
            if(checkLicenseExpiry){
                if(accessControlService.hasLicenseExpired(sessionKey)){
                    throw new PermissionDeniedException("Permission denied");
                }
            }
        } catch (NoSuchObjectException e) {
            // An unknown current user is reported as a permission failure, not as a missing
            // object.
            throw new PermissionDeniedException("User not found");
        }

        return currentUserId;
    }

    @Override
    public void verifyClientSecret(String clientId, char[] clientSecret, String... userSessionKey) throws NoSuchObjectException, InvalidPasswordException {
        // No permission check; this is the client authentication path. An unknown client id fails
        // before any secret is compared.
        OAuthClient oAuthClient = oAuthConfigRepository.findClientById(clientId);
        if (oAuthClient == null) {
            throw new NoSuchObjectException("No oauth client found for client id " + clientId);
        }
        String retrievedSecret = oAuthConfigRepository.getClientSecret(clientId);
        // An empty or null secret is accepted only when the client has no stored hash. For
        // example, a public client with a null hash passes with an empty secret, while a client
        // with a hash fails.
        if ((clientSecret==null || clientSecret.length==0)
                && retrievedSecret!=null && retrievedSecret.length()>0) {
            throw new InvalidPasswordException();
        }
        // A non-empty secret must match the stored hash through PasswordUtil.passwordMatches. A
        // client with no stored hash is still checked here when a secret is supplied.
        if (clientSecret!=null
                && clientSecret.length>0
                && !PasswordUtil.passwordMatches(clientSecret,retrievedSecret)){
            throw new InvalidPasswordException();
        }
    }

    public void setClientSecret(int surrogateId, char[] clientSecret, final int version, String... userSessionKey)
            throws NoSuchObjectException, PermissionDeniedException, VersionMismatchException {
        // Follows the same order as setOAuthClient: write permission, lookup, version match,
        // system-client refusal, then storage.
        String currentUserId = checkPermissionAndGetId(true);
        OAuthClient client = getClientById(surrogateId, userSessionKey);
        if(client.getVersion() != version) {
            throw new VersionMismatchException(client.getClientId());
        }
        if (Arrays.asList(OAuthConstants.SYSTEM_OAUTH_CLIENTS).contains(client.getClientId())) {
            throw new PermissionDeniedException("System defined clients are not allowed to be modified.");
        }
        // A null or empty secret stores a null hash, which turns the client into one that accepts
        // an empty secret in verifyClientSecret.
        oAuthConfigRepository.setClientSecret(client, getHashedClientSecret(clientSecret), currentUserId);
    }

    public OAuthIDP createOAuthIDP(final String name, final boolean useFederatedLogin, String... userSessionKey)
            throws ObjectAlreadyExistsException, PermissionDeniedException {
        String currentUserId = checkPermissionAndGetId(true);
        // IDP names are unique; an existing name throws ObjectAlreadyExistsException carrying that
        // name.
        OAuthIDP oAuthIDP = oAuthConfigRepository.findOAuthIDPByName(name);
        if(oAuthIDP != null) {
            throw new ObjectAlreadyExistsException(name);
        }

        return oAuthConfigRepository.createOAuthIDP(name, useFederatedLogin, currentUserId);
    }

    public void setOAuthIDP(final int surrogateId, final boolean useFederatedLogin, final int version, String... userSessionKey)
            throws PermissionDeniedException, VersionMismatchException, NoSuchObjectException {
        // The IDP must exist and its version must match, checked in that order.
        String currentUserId = checkPermissionAndGetId(true);
        OAuthIDP oauthIDP = oAuthConfigRepository.findOAuthIDPBySurrogateId(surrogateId);
        if(oauthIDP == null) {
            throw new NoSuchObjectException(String.valueOf(surrogateId));
        }

        if(oauthIDP.getVersion() != version) {
            throw new VersionMismatchException(String.valueOf(surrogateId));
        }

        // Federated login is kept on for at most one IDP. For example, if IDP 4 has it on and IDP
        // 7 is switched on, IDP 4 is first written with false and then IDP 7 with true.
        OAuthIDP enabledOAuthIDP = getFederatedLoginEnabledIDP(userSessionKey);
        // Switching an IDP off, or re-saving the IDP that is already on, leaves every other IDP
        // untouched.
        if(useFederatedLogin && enabledOAuthIDP != null && enabledOAuthIDP.getSurrogateId() != surrogateId) {
            oAuthConfigRepository.setOAuthIDP(enabledOAuthIDP, false, currentUserId);
        }
        oAuthConfigRepository.setOAuthIDP(oauthIDP, useFederatedLogin, currentUserId);
    }

    public OAuthIDP getOAuthIDPById(final int surrogateId, String... userSessionKey)
            throws PermissionDeniedException, NoSuchObjectException{
        checkPermissionAndGetId(false);
        OAuthIDP oAuthIDP = oAuthConfigRepository.findOAuthIDPBySurrogateId(surrogateId);
        if (oAuthIDP == null) {
            throw new NoSuchObjectException(String.valueOf(surrogateId));
        }
        return oAuthIDP;
    }

    public void deleteOAuthIDP(final int surrogateId, String... userSessionKey) throws PermissionDeniedException, NoSuchObjectException {
        checkPermissionAndGetId(true);
        // Only existence is checked; an IDP with federated login on can be deleted.
        OAuthIDP oAuthIDP = oAuthConfigRepository.findOAuthIDPBySurrogateId(surrogateId);
        if (oAuthIDP == null) {
            throw new NoSuchObjectException(String.valueOf(surrogateId));
        }
        oAuthConfigRepository.removeOAuthIDP(oAuthIDP);
    }

    public Iterable<OAuthIDP> getAllOAuthIDP(String... userSessionKey) throws PermissionDeniedException {
        checkPermissionAndGetId(false);
        return oAuthConfigRepository.findAllOAuthIDP();
    }

    /**
     * No permission check; returns whatever the repository finds for the enabled IDP.
     */
    public OAuthIDP getFederatedLoginEnabledIDP(String... userSessionKey) {
        return oAuthConfigRepository.findFederatedLoginEnabledIDP();
    }

    @Override
    public Iterable<KeyValue> getAllSamlConfig(String... userSessionKey) throws PermissionDeniedException {
        // Reads SAML2 key-value entries only after the role check; no license check.
        checkPermissionAndGetId(false);
        return keyValueConfigService.getKeyValuesByType(ConfigType.SAML2);
    }

    public Iterable<KeyValue> getAllLdapConfig(String... userSessionKey) throws PermissionDeniedException {
        // Same as the SAML read, for LDAP entries.
        checkPermissionAndGetId(false);
        return keyValueConfigService.getKeyValuesByType(ConfigType.LDAP);
    }

    private void createSamlConfig() {
        //Get all existing saml keys. If any new key is present in the enum SamlSPConfiguration then add them in the list
        final String samlCallbackUrl = NetworkUtil.getAppServerRootUrl() + "/sf/saml/callback";
        final String logoutCallbackUrl = NetworkUtil.getAppServerRootUrl() + "/sf/saml/logout/callback";

        Iterable<KeyValue> configs = keyValueConfigService.getKeyValuesByType(ConfigType.SAML2);
        Map<String, String> persistedMap = new HashMap<>();
        // The loop leaves index at the highest stored display order. For example, stored orders 1,
        // 2 and 5 give 5, so the next new key gets 6 and the one after it 7; with nothing stored
        // the first gets 1.
        int index = 0;
        for(KeyValue config: configs) {
            persistedMap.put(config.getConfigKey(), config.getConfigValue());
            if(config.getDisplayOrder() >= index) {
                index = config.getDisplayOrder();
            }
        }
        List<KeyValue> configList = new ArrayList<>();
        for (SamlSPConfiguration config : SamlSPConfiguration.values()) {
            // Only keys missing from storage are added. Keys already stored keep their values,
            // even when the root URL or an enum default has changed.
            if(!persistedMap.containsKey(config.getKey())) {

                KeyValue keyValue = new JPAKeyValue();
                keyValue.setConfigKey(config.getKey());
                String value;
                // The ACS URL and the entity id both receive the SAML callback URL; the logout URL
                // gets its own callback; any other key takes its enum default.
                if(config.getKey().equals(SamlSPConfiguration.SP_ACS_URL.getKey()) ||
                        config.getKey().equals(SamlSPConfiguration.SP_ENTITY_ID.getKey())) {
                    value = samlCallbackUrl;
                } else if(config.getKey().equals(SamlSPConfiguration.SP_LOGOUT_URL.getKey())) {
                    value = logoutCallbackUrl;
                } else {
                    value = config.getDefaultValue();
                }
                keyValue.setConfigValue(value);
                keyValue.setConfigType(ConfigType.SAML2);
                keyValue.setDisplayOrder(++index);
                configList.add(keyValue);
            }
        }
        // Every missing key is handed over in one createKeyValues call; the list can be empty when
        // nothing is missing.
        keyValueConfigService.createKeyValues(configList);
    }

    /**
     * @param configMap
     * @param userSessionKey
     * @throws PermissionDeniedException
     * Verify if the caller has permissions or not.
     * Iterate through the provided key value list.
     * Verify each key exists in the persisted configuration. Send exception is it doesnt
     * Set the requested keys values
     */
    public void updateSamlConfig(Map<String, String> configMap, String... userSessionKey)
            throws PermissionDeniedException, NoSuchObjectException {
        // Requires write permission. Values are written onto the KeyValue objects returned by the
        // lookup, with no separate save call made here.
        checkPermissionAndGetId(true);
        Iterable<KeyValue> configs = keyValueConfigService.getKeyValuesByType(ConfigType.SAML2);
        Map<String, KeyValue> persistedMap = new HashMap<>();
        for(KeyValue keyValue : configs) {
            persistedMap.put(keyValue.getConfigKey(), keyValue);
        }
        for(Map.Entry<String, String> entry: configMap.entrySet()) {
            KeyValue samlConfig = persistedMap.get(entry.getKey());
            // A key not already stored is rejected, so this method cannot add keys. Keys earlier
            // in configMap's iteration order have already been changed by then.
            if(samlConfig == null) {
                throw new NoSuchObjectException(entry.getKey());
            }
            samlConfig.setConfigValue(entry.getValue());
        }
    }

    private void createLdapConfig() {
        //Get all existing ldap keys. If any new key is present in the enum LdapSPConfiguration then add them in the list

        Iterable<KeyValue> configs = keyValueConfigService.getKeyValuesByType(ConfigType.LDAP);
        // Works like createSamlConfig: the loop finds the highest stored display order, and each
        // missing enum key gets the next number.
        Map<String, String> persistedMap = new HashMap<>();
        int index = 0;
        for(KeyValue config: configs) {
            persistedMap.put(config.getConfigKey(), config.getConfigValue());
            if(config.getDisplayOrder() >= index) {
                index = config.getDisplayOrder();
            }
        }
        List<KeyValue> configList = new ArrayList<>();
        for (LdapSPConfiguration config : LdapSPConfiguration.values()) {
            if(!persistedMap.containsKey(config.getKey())) {
                // New LDAP keys are added with a key, type and display order only; no value is set
                // here.
                KeyValue keyValue = new JPAKeyValue();
                keyValue.setConfigKey(config.getKey());
                keyValue.setConfigType(ConfigType.LDAP);
                keyValue.setDisplayOrder(++index);
                configList.add(keyValue);
            }
        }
        keyValueConfigService.createKeyValues(configList);
    }


    /**
     * @param configMap
     * @param userSessionKey
     * @throws PermissionDeniedException
     * Verify if the caller has permissions or not.
     * Iterate through the provided key value list.
     * Verify each key exists in the persisted configuration. Send exception is it doesnt
     * Set the requested keys values
     */
    public void updateLdapConfig(Map<String, String> configMap, String... userSessionKey) throws PermissionDeniedException, NoSuchObjectException {
        // Requires write permission; unknown keys are rejected as in updateSamlConfig.
        checkPermissionAndGetId(true);
        Iterable<KeyValue> configs = keyValueConfigService.getKeyValuesByType(ConfigType.LDAP);
        Map<String, KeyValue> persistedMap = new HashMap<>();
        for(KeyValue keyValue : configs) {
            persistedMap.put(keyValue.getConfigKey(), keyValue);
        }
        for(Map.Entry<String, String> entry: configMap.entrySet()) {
            KeyValue ldapConfig = persistedMap.get(entry.getKey());
            if(ldapConfig == null) {
                throw new NoSuchObjectException(entry.getKey());
            }
            // Only the security credentials key is transformed before storing. An empty value
            // becomes null; any other value is trimmed, turned into bytes with the platform
            // default charset, and Base64 encoded.
            if(LdapSPConfiguration.SECURITY_CREDENTIALS.getKey().equals(ldapConfig.getConfigKey())) {
                if(StringUtil.isEmpty(entry.getValue())) {
                    // The caller's map entry itself is rewritten, so the caller sees the stored
                    // form afterwards. An unmodifiable map would throw
                    // UnsupportedOperationException here.
                    entry.setValue(null);
                } else {
                    entry.setValue(Base64.getEncoder().encodeToString(entry.getValue().trim().getBytes()));
                }
            }
            // Every other key stores the caller's value exactly as given, without trimming.
            ldapConfig.setConfigValue(entry.getValue());
        }
    }
}
