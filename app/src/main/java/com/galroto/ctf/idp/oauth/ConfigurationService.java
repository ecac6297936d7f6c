/*
 * Looks up client and service configurations through the OAuth configuration service's regular
 * lookups, using the system session key. It offers the same two lookups as ConfigurationImpl but
 * does not implement Configuration. A missing record and a permission denial both produce null, so
 * callers cannot tell the two apart. A found record is converted by the shared config functions.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.idp.configuration.ClientConfigFunction;
import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.ServiceConfigFunction;
import com.galroto.ctf.idp.configuration.ServiceConfiguration;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.jalvinex.sf.common.user.UserConstants;

import javax.inject.Inject;

public class ConfigurationService {

    @Inject
    private OAuthConfigService oAuthConfigService;

    public ClientConfiguration getClientConfiguration(String clientId) {
        OAuthClient oAuthClient;
        try {
            // Unlike ConfigurationImpl, this uses getClientByClientId. That call can also reject
            // the lookup with PermissionDeniedException.
            oAuthClient = oAuthConfigService.getClientByClientId(clientId, new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
        } catch (NoSuchObjectException e) {
            return null;
        } catch (PermissionDeniedException e) {
            // A permission denial returns null just as a missing client does.
            return null;
        }
        return ClientConfigFunction.INSTANCE.apply(oAuthClient);
    }

    public ServiceConfiguration getServiceConfiguration(String serviceId) {
        OAuthService oAuthService;
        try {
            oAuthService = oAuthConfigService.getServiceByServiceId(serviceId, new String[] {UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
        } catch (NoSuchObjectException e) {
            return null;
        } catch (PermissionDeniedException e) {
            // For services, too, a denial and a missing record both come back as null.
            return null;
        }

        return ServiceConfigFunction.INSTANCE.apply(oAuthService);
    }
}
