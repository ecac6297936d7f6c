/*
 * Answers a SOAP request for the pluggable components in one category, returned as a JSON string.
 * The access token is first validated by an OAuthSoapTokenParser looked up through CDI, and the
 * subject of its claims becomes the username. That username is wrapped in a user token key and
 * passed as the only session key to the pluggable service's listing, with false as its second
 * argument. A permission denial from the listing becomes a RemoteException.
 */
package com.galroto.ctf.iafservice;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.oauth.OAuthSoapTokenParser;
import com.galroto.ctf.oauth.exceptions.AccessTokenParseException;
import com.galroto.ctf.pluggable.service.PluggableService;
import com.google.gson.Gson;
import com.nimbusds.jwt.ReadOnlyJWTClaimsSet;
import com.jalvinex.sf.common.SfSoapFault;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.access.rbac.RBACPermissionDeniedException;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.pluggable.PluggableComponentList;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.UserTokenKey;

import java.lang.annotation.Annotation;
import java.rmi.RemoteException;

import javax.enterprise.inject.Instance;
import javax.enterprise.inject.spi.CDI;

/**
 * SOAP service that lists pluggable components for callers holding an OAuth access token.
 */

public class IAFSoapService {
    private static Logger logger = Logger.getLogger(IAFSoapService.class);

    public String listPluggableComponentsByCategory(String accessToken, String category)
            throws RemoteException {


        // Runs before the service lookup, so a null or invalid token ends the call before any
        // listing is attempted.
        String username = validateTokenAndExtractUsername(accessToken);

        PluggableService ps = ServiceUtil.getPluggableService();
        PluggableComponentList list;
        try {
            list = ps.listPluggableComponents(category, false, new UserSessionKey[]{UserTokenKey.getUserTokenKey(username)});
        } catch (RBACPermissionDeniedException e) {
            throw new RemoteException("Need Permission to list integrated applications");
        }
        return new Gson().toJson(list);
    }

    private String validateTokenAndExtractUsername(String accessToken) throws RemoteException {
        if (accessToken == null) {
            throw new SfSoapFault(new InvalidSessionKeyException(accessToken));
        }

        ReadOnlyJWTClaimsSet readOnlyJWTClaimsSet = null;
        // The parser is resolved on every call with no qualifiers; the finally block's destroy
        // releases this instance whether validation succeeds or throws.
        Instance<OAuthSoapTokenParser> instance = CDI.current().select(OAuthSoapTokenParser.class, new Annotation[]{});
        OAuthSoapTokenParser oAuthSoapTokenParser = instance.get();
        try {
            readOnlyJWTClaimsSet = oAuthSoapTokenParser.validateOAuthToken(accessToken);
        } catch (AccessTokenParseException e) {
            logger.error(e + e.getErrorMessage());
            throw new RemoteException("Invalid sessionID: " + accessToken);
        } finally {
            instance.destroy(oAuthSoapTokenParser);
        }

        // Reached only when validation returned claims; the JWT subject claim serves as the
        // username.
        return readOnlyJWTClaimsSet.getSubject();

    }
}
