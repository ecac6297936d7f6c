/*
 * Authenticates OAuth clients by client id and secret, and checks client registration.
 * authenticateClient requires the client id to have a configuration, then calls identifyClient.
 * identifyClient repeats the configuration lookup and asks the OAuth configuration service to
 * verify the secret. verifyClient checks only that the id is registered and never looks at a
 * secret.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.InvalidPasswordException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.ClientAuthenticator;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UnknownIdentityException;
import com.galroto.ctf.idp.UsernamePasswordCredentials;
import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.Configuration;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.jalvinex.sf.common.user.UserConstants;

import javax.inject.Inject;

/**
 * A {@link ClientAuthenticator} that requires a client to be registered and to present
 * its client secret.
 */
class ClientAuthenticatorImpl implements ClientAuthenticator {

    @Inject
    private Configuration configuration;
    @Inject
    private OAuthConfigService oAuthConfigService;

    /**
     * Give a client an identity.
     *
     * @param credentials
     *      the client id and client secret
     * @return the subject representing the client.
     * @throws UnknownIdentityException
     *      if the client has not been registered or the secret is invalid
     */
    private Subject identifyClient(UsernamePasswordCredentials credentials)
            throws UnknownIdentityException {
        ClientConfiguration clientConfiguration = configuration.getClientConfiguration(credentials.getUsername());
        if (clientConfiguration != null) {
            try {
                // A null or empty password is passed on as a null array instead of an empty one.
                // What that means is decided by verifyClientSecret.
                char[] clientSecret = null;
                if (credentials.getPassword() != null && credentials.getPassword().length() > 0) {
                    clientSecret = credentials.getPassword().toCharArray();
                }
                // The secret check runs under the system session key. Its not-found and
                // wrong-password outcomes both become UnknownIdentityException.
                oAuthConfigService.verifyClientSecret(credentials.getUsername(), clientSecret, new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
            } catch (NoSuchObjectException e) {
                throw new UnknownIdentityException("Client credentials cannot be found");
            } catch (InvalidPasswordException e) {
                throw new UnknownIdentityException("Client credentials invalid");
            }
            // The client's subject id is the client id from the credentials.
            return new Subject(credentials.getUsername());
        } else {
            throw new UnknownIdentityException("Client credentials cannot be found");
        }
    }

    public ClientAuthentication authenticateClient(UsernamePasswordCredentials credentials)
            throws UnknownIdentityException {
        // The same configuration lookup runs again inside identifyClient, so both calls must find
        // the client for authentication to succeed.
        if (configuration.getClientConfiguration(credentials.getUsername()) != null) {
            return new ClientAuthentication(identifyClient(credentials));
        }
        else throw new UnknownIdentityException("Client credentials cannot be found");
    }

    public void verifyClient(String clientId)
            throws UnknownIdentityException {
        // A null configuration is the only sign of an unregistered client here, so this relies on
        // Configuration returning null for unknown ids.
        ClientConfiguration clientConfiguration = configuration.getClientConfiguration(clientId);
        if ( clientConfiguration == null) {
            throw new UnknownIdentityException("Client id is not registered");
        }
    }
}
