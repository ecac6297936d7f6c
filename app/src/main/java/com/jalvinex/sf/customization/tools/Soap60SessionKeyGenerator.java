/*
 * Produces a SOAP access token for the logged-in user of an ApiTool's request, obtaining the OAuth
 * helper through a CDI lookup and releasing it when done.
 */
package com.jalvinex.sf.customization.tools;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.constants.AuthenticationMethod;
import com.galroto.ctf.idp.oauth.AccessTokenGenerationException;
import com.galroto.ctf.idp.oauth.util.OAuthIdpUtil;
import com.jalvinex.sf.common.util.RequestUtil;
import com.jalvinex.sf.server.services.user.UserDO;

import java.lang.annotation.Annotation;
import java.util.Arrays;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;
import javax.servlet.http.HttpServletRequest;

public class Soap60SessionKeyGenerator implements SoapSessionKeyGenerator {

    private static final Logger logger = Logger.getLogger(Soap60SessionKeyGenerator.class);

    /**
     * Generate a SOAP 60 session key
     *
     * @param apiTool an apiTool object
     * @return session key
     */
    @Override
    public String generateSoapSessionKey(ApiTool apiTool) {
        // The helper is looked up on every call and destroyed in the finally block, so no instance
        // outlives the call.
        Instance<OAuthIdpUtil> instance = CDI.current().select(OAuthIdpUtil.class, new Annotation[0]);
        OAuthIdpUtil oAuthUtil = instance.get();
        HttpServletRequest request = apiTool.getRequest();
        UserDO userData = RequestUtil.getUserData(request);
        // getSession() creates a session when none exists; its id ties the token to that web
        // session.
        String jSessionId = request.getSession().getId();
        String soapSessionKey = null;
        try {
            soapSessionKey = oAuthUtil.getSoapAccessToken(userData.getUsername(), Arrays.asList(new String[]{AuthenticationMethod.AUTHENTICATED_BY_JSESSION.getAuthMethod()}), jSessionId);
        } catch (AccessTokenGenerationException e) {
            // A token failure is logged and null is returned; any other exception propagates after
            // the helper is destroyed.
            logger.debug("Unable to get soap access token for user:", e);
            logger.warn("Unable to get soap access token for user: " + userData.getUsername());
        } finally {
            instance.destroy(oAuthUtil);
        }
        return soapSessionKey;
    }
}
