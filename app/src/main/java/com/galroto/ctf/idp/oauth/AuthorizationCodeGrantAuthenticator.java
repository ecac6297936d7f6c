/*
 * Exchanges an authorization code for a user authentication. It loads the stored code record with
 * the system session key and parses the record's saved authorization parameters. The redirect_uri
 * from that record must match the one posted now, and the client id on the record must match the
 * authenticated client. It then resolves the record's logged-in user through the user service and
 * returns an authentication for that user. Lookup failures are reported as InvalidGrantException.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.oauth.domain.OidcAuthCode;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.idp.ClientAuthentication;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.galroto.ctf.user.service.UserService;
import com.nimbusds.oauth2.sdk.util.URLUtils;
import com.jalvinex.sf.common.user.UserConstants;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

import javax.inject.Inject;

public class AuthorizationCodeGrantAuthenticator implements GrantAuthenticator {
    private static final Logger logger = Logger.getLogger(AuthorizationCodeGrantAuthenticator.class);

    @Inject
    private OAuthConfigService oAuthConfigService;
    @Inject
    private ConfigurationHelperBean configHelper;

    @Override
    public UserAuthentication authenticate(ClientAuthentication clientAuth,
                                           AuthenticationParameters authenticationParameters)
            throws InvalidGrantException {

        Map<String, String> grantParameters = authenticationParameters.getGrantParameters();
        // The code and redirect_uri come from the posted grant parameters. Both are checked only
        // against the stored record, not on their own.
        String code = grantParameters.get("code");
        String redirectUri = grantParameters.get("redirect_uri");
        OidcAuthCode oidcAuthCode = null;
        String username = null;
        String systemUserSessionKey = UserConstants.SYSTEM_USERSESSION_KEY.getGuid();
        try {
            oidcAuthCode = oAuthConfigService.getOidcAuthCode(code, new String[]{systemUserSessionKey});
            // The stored authorization parameters are a URL-encoded parameter string. Parsing that
            // string gives the redirect_uri the client sent when it asked for the code.
            Map<String, String> authParams = URLUtils.parseParameters(oidcAuthCode.getAuthParams());

            // The comparison is exact. A stored value without a redirect_uri is always rejected. A
            // stored value that differs from the posted one only by a trailing slash or by letter
            // case is also rejected.
            if (authParams.get("redirect_uri") == null || !authParams.get("redirect_uri").equals(redirectUri)) {
                throw new InvalidGrantException("Error logging in. Redirect uri not matching");
            }

            // The code is bound to the client it was issued to. Another authenticated client
            // presenting the same code fails here.
            if (!oidcAuthCode.getClientId().equals(clientAuth.getSubject().getId())) {
                throw new InvalidGrantException("Error logging in. Client id not matching");
            }

            UserService userService = ServiceUtil.getUserService();
            ConfigurationDO config = configHelper.getConfiguration();
            // Whether the user lookup ignores case follows the current configuration's
            // case-insensitive login setting.
            UserDO userData = userService.getUserData(oidcAuthCode.getLoggedUser(),
                    config.getAllowCaseInsensitiveLogin(), true, true, new UserSessionKey[]{UserConstants.SYSTEM_USERSESSION_KEY});
            // The subject takes the username from the returned user record, not the value stored
            // with the code.
            username = userData.getUsername();
        } catch (NoSuchObjectException nse) {
            // An unknown code ends as InvalidGrantException with the lookup error as its cause.
            // Other exception types from the lookups are not caught here.
            throw new InvalidGrantException("Error logging in. AuthorizationCode not found", nse);
        } catch (InvalidUsernameException iue) {
            throw new InvalidGrantException("Error logging in. Invalid user for AuthorizationCode.", iue);
        }

        return new UserAuthentication(
                new Subject(username),
                new java.util.Date(System.currentTimeMillis()),
                Arrays.asList(new String[]{AuthenticationMethod.AUTHENTICATED_BY_AUTH_CODE.getAuthMethod()}));
    }
}
