/*
 * Authenticates a client and its user, then turns requested scopes into an authorization for named
 * services. authenticate first checks the client credentials through the injected
 * ClientAuthenticator, then requires a client configuration and a permitted grant type, and only
 * then hands the client authentication to the caller's GrantAuthenticator. authorize looks up the
 * client configuration again, checks each scope against it, maps prefixed scopes to service names
 * and requires a service configuration for every one. Both injected fields must be set by the
 * container before any method is called.
 */
package com.galroto.ctf.idp;

import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.Configuration;
import com.galroto.ctf.idp.configuration.ServiceConfiguration;
import com.galroto.ctf.idp.oauth.AuthenticationParameters;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import javax.inject.Inject;

public class AuthorizationService
{
    @Inject
    private ClientAuthenticator clientAuthenticator;

    @Inject
    private Configuration configuration;


    private ClientAuthentication authenticateClient(UsernamePasswordCredentials clientCredentials,
            String grantType)
        throws IdpException
    {
        ClientAuthentication clientAuthentication;

        try
        {
            clientAuthentication = clientAuthenticator.authenticateClient(clientCredentials);
        }
        catch (UnknownIdentityException e)
        {
            // Unknown credentials surface as UnauthorizedClientException, with the original
            // exception kept as the cause.
            throw new UnauthorizedClientException("Client credentials cannot be found", e);
        }

        ClientConfiguration clientConfig = configuration.getClientConfiguration(clientAuthentication.getSubject()
                .getId());
        // This null check has to run before isGrantTypePermittedForClient, which fetches the same
        // configuration and dereferences it without testing for null.
        if (clientConfig == null)
        {
            throw new InvalidClientException("Client configuration cannot be found");
        }

        isGrantTypePermittedForClient(grantType, clientAuthentication);

        return clientAuthentication;
    }


    public Authentication authenticate(UsernamePasswordCredentials clientCredentials, String grantType,
        AuthenticationParameters authenticationParameters, GrantAuthenticator userAuthenticator)
            throws IdpException
    {
        // The client checks run first, so the user authenticator is never reached for a client
        // that fails them.
        ClientAuthentication clientAuthentication = authenticateClient(clientCredentials, grantType);
        UserAuthentication userAuthentication =
                userAuthenticator.authenticate(clientAuthentication, authenticationParameters);
        return new Authentication(clientAuthentication, userAuthentication);
    }


    private void isGrantTypePermittedForClient(String grantType, ClientAuthentication clientAuthentication)
        throws UnauthorizedClientException
    {
        ClientConfiguration clientConfig =
                configuration.getClientConfiguration(clientAuthentication.getSubject().getId());
        // Refusal is signalled only by throwing; a normal return means the grant type is allowed.
        if (!clientConfig.isGrantTypePermitted(grantType))
        {
            throw new UnauthorizedClientException("Client configuration does not allow grant type " + grantType);
        }
    }


    public Authorization authorize(Authentication authentication, Collection<String> scopes)
        throws IdpException
    {
        String clientId = authentication.getClientAuthentication().getSubject().getId();
        ClientConfiguration clientConfig = configuration.getClientConfiguration(clientId);
        if (clientConfig == null)
        {
            throw new InvalidClientException("Client configuration cannot be found for client " + clientId);
        }

        // Checked here because the scope loop in getAuthorizedServices would otherwise fail on
        // null.
        if (scopes == null)
        {
            throw new InvalidScopeException("No scope provided");
        }

        Set<String> services = getAuthorizedServices(scopes, clientConfig);
        // Reached when every scope is permitted but none carries the service prefix, for example
        // scopes openid and profile only.
        if (services.isEmpty())
        {
            throw new InvalidScopeException("None of the scopes references a service");
        }

        // A single derived service without a service configuration fails the whole authorization.
        for (String service : services)
        {
            ServiceConfiguration config = configuration.getServiceConfiguration(service);

            if (config == null)
            {
                throw new InvalidScopeException("Unknown service " + service);
            }
        }

        return new Authorization(authentication, services);
    }


    public Set<String> getAuthorizedServices(Collection<String> scopes)
        throws IdpException
    {
        // With no client configuration, scopes are not checked against client permissions; only
        // the prefix mapping applies.
        return getAuthorizedServices(scopes, null);
    }

    private Set<String> getAuthorizedServices(Collection<String> scopes, ClientConfiguration clientConfig)
            throws IdpException
    {
        Set<String> authorizedServices = new HashSet<String>();

        for (String scope : scopes)
        {
            if (clientConfig != null && !clientConfig.isScopePermitted(scope))
            {
                throw new InvalidScopeException(
                        "Scope " + scope + "is not permitted for client " + clientConfig.getId());
            }

            // Example: scope urn:ctf:services:reports adds service reports, and a repeated scope
            // adds nothing new to the set; a scope without the prefix adds no service but must
            // still pass the permission check above.
            if (scope.startsWith("urn:ctf:services:"))
            {
                authorizedServices.add(scope.substring("urn:ctf:services:".length()));
            }
        }

        return authorizedServices;
    }


    public void verifyClient(String clientId)
            throws IdpException
    {
        try
        {
            this.clientAuthenticator.verifyClient(clientId);
        }
        catch (UnknownIdentityException e)
        {
            // Any UnknownIdentityException is rethrown as a plain IdpException, with the original
            // exception as its cause.
            throw new IdpException(e);
        }
    }
}
