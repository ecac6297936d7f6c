/*
 * Handles the resource owner password grant by checking the username and password from the grant
 * parameters through AuthenticationService. It then loads the user record so the stored spelling
 * of the username is used and records the login time. The result is a UserAuthentication for that
 * user, stamped with the current time and the username/password method. Six listed login
 * exceptions from validation or lookup become InvalidGrantException with a user-facing message. A
 * failure while updating the login time is only logged and does not stop the grant.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.UserLoginException;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.SfConfiguration;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.PasswordExpiredException;
import com.jalvinex.sf.server.services.authentication.UserEulaLoginException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsNoDBException;
import com.jalvinex.sf.server.services.authentication.ValidCredentialsUnknownUserException;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

public class ResourceOwnerPasswordGrantCredentialsAuthenticator implements GrantAuthenticator {
    private static final Logger logger = Logger.getLogger(ResourceOwnerPasswordGrantCredentialsAuthenticator.class);

    @Override
    public UserAuthentication authenticate(ClientAuthentication clientAuth, AuthenticationParameters authenticationParameters) throws InvalidGrantException {
        Map<String, String> grantParameters = authenticationParameters.getGrantParameters();
        // Both values are taken from the grant parameters as given and passed as char arrays
        // below.
        String username = grantParameters.get("username");
        String password = grantParameters.get("password");
        Boolean ignorePasswordExpiry = authenticationParameters.isIgnorePasswordExpiry();

        try {
            // 1. Validate credentials
            AuthenticationService authenticationService = ServiceUtil.getAuthenticationService();

            // Credentials are validated under the system session key before any user lookup; any
            // exception caught below ends the grant with no UserAuthentication.
            authenticationService.validateLoginCredentials(username.toCharArray(), password.toCharArray(), ignorePasswordExpiry, UserConstants.SYSTEM_USERSESSION_KEY);

            // 2. We were successful. Get the user from the database using the username we were given.
            UserService userService = ServiceUtil.getUserService();
            ConfigurationDO config = SfConfiguration.getConfiguration();
            // Whether the lookup ignores username case follows the configuration's
            // case-insensitive-login setting.
            UserDO userData = userService.getUserData(username, config.getAllowCaseInsensitiveLogin(), true, true,
                new UserSessionKey[]{UserConstants.SYSTEM_USERSESSION_KEY});


            // It is possible that we got passed a different case for the username.
            // Always use the username from the database to move forward.
            username = userData.getUsername();

            // 3. Update last logged in time
            try {
               // The login time is written under a token key built for the resolved username, not
               // under the system session key.
               UserTokenKey userToken = UserTokenKey.getUserTokenKey(username);
               userService.updateLoginTime(username, new UserSessionKey[]{userToken});
            }
            catch (Throwable t) {
               // Do not cause the user to fail login based on some issue tracking the last login.
               // But log an error so that at least we will know something is wrong.
               logger.error(new StringBuilder("Failed at updateLoginTime - username: ").append(username).toString(), t);
            }
        }
        catch (UserEulaLoginException e) {
            // Six exception types are mapped: an unaccepted EULA and an expired password each get
            // their own message.
            throw new InvalidGrantException("User has not accepted EULA: ", e);
        }
        catch (PasswordExpiredException e) {
            throw new InvalidGrantException("Please change your password. Your password was set by an admin and it needs to be " +
                "changed before you can access the site.", e);
        }
        catch (UserLoginException e) {
            // The other four cases share one generic message, so the caller cannot tell which of
            // them failed.
            throw new InvalidGrantException("Error logging in.  Please verify the username and password.", e);
        }
        catch (ValidCredentialsUnknownUserException e) {
            throw new InvalidGrantException("Error logging in.  Please verify the username and password.", e);
        }
        catch (ValidCredentialsNoDBException e) {
            throw new InvalidGrantException("Error logging in.  Please verify the username and password.", e);
        }
        catch (InvalidUsernameException e) {
            throw new InvalidGrantException("Error logging in.  Please verify the username and password.", e);
        }

        // The subject uses the database spelling of the username, the authentication time is the
        // moment of return, and a single authentication method is listed.
        return new UserAuthentication(new Subject(username), new Date(System.currentTimeMillis()),
            Arrays.asList(AuthenticationMethod.AUTHENTICATED_BY_USERNAME_PASSWORD.getAuthMethod()));
    }
}
