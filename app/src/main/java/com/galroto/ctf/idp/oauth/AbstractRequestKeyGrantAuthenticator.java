/*
 * Authenticates a request by checking a request key against the shared-secret option and then
 * builds a user authentication for a username the caller supplies. authenticateRequest reads the
 * "requestkey" grant parameter and passes it to verifyScmRequestKey. Only when verification
 * succeeds does it record a login time and return the authentication. Subclasses inherit this flow
 * and supply the rest of the GrantAuthenticator contract.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.idp.GrantAuthenticator;
import com.galroto.ctf.idp.InvalidGrantException;
import com.galroto.ctf.idp.Subject;
import com.galroto.ctf.idp.UserAuthentication;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.common.configuration.SfGlobalOptions;
import com.jalvinex.sf.common.configuration.SfGlobalOptionsManager;
import com.jalvinex.sf.externalintegration.IntegrationFault;
import com.jalvinex.sf.server.integration.scm.soap.ScmRequestKeyGenerator;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.util.Arrays;
import java.util.Date;
import java.util.Map;

/**
 * Generic base class for authenticators that require a request key.
 */
public abstract class AbstractRequestKeyGrantAuthenticator implements GrantAuthenticator {
    private static final Logger logger = Logger.getLogger(AbstractRequestKeyGrantAuthenticator.class);

    /**
     * Verifies the request key.
     *
     * @param key
     *      the request key
     * @throws InvalidGrantException
     *      if the key is invalid
     */
    private void verifyScmRequestKey(String key) throws InvalidGrantException {
        // Both the allowed delay and the shared secret are read from the same global options
        // snapshot on every call, so option changes take effect on the next request.
        SfGlobalOptions options = SfGlobalOptionsManager.getOptions();
        // Zero is the fallback delay. Integer.parseInt throws NumberFormatException for both a
        // non-numeric value and a null value, so a missing or malformed option leaves the delay at
        // 0.
        int maxRequestDelay = 0;
        try {
            maxRequestDelay = Integer.parseInt(options.getOption("sfmain.integration.security.check_timestamp"));
        } catch (NumberFormatException e) {
            // Ignore and use the default.
        }
        try {
            new ScmRequestKeyGenerator(options.getOption("sfmain.integration.security.shared_secret"))
                    .verifyKey(key, maxRequestDelay);
        } catch (IntegrationFault e) {
            // Every IntegrationFault from key verification becomes an InvalidGrantException, with
            // the fault kept as the cause.
            throw new InvalidGrantException("Error verifying key.", e);
        }
    }

    public UserAuthentication authenticateRequest(AuthenticationParameters authenticationParameters, String username)
            throws InvalidGrantException {
        Map<String, String> grantParameters = authenticationParameters.getGrantParameters();
        String key = grantParameters.get("requestkey");
        // Verification runs first, so a bad key throws before any login time is written or any
        // authentication is built.
        verifyScmRequestKey(key);

        // Updating the login time is best effort. Any Throwable is logged with the username and
        // swallowed, so the key check alone decides whether authentication succeeds.
        try {
            UserService userService = ServiceUtil.getUserService();
            userService.updateLoginTime(username, new UserSessionKey[] {UserTokenKey.getUserTokenKey(username)});
        } catch (Throwable t) {
            logger.error("Failed at updateLoginTime - username: " + username, t);
        }

        // The result names the given username, carries the current time, and lists exactly one
        // method, the request-key method.
        return new UserAuthentication(new Subject(username), new java.util.Date(System.currentTimeMillis()),
                Arrays.asList(new String[] {AuthenticationMethod.AUTHENTICATED_BY_SCM_REQUEST_KEY.getAuthMethod()}));
    }

}
