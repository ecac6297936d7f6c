/*
 * Implements Configuration on top of the OAuth configuration service's internal lookups, always
 * using the system session key. An unknown client or service id returns null instead of throwing.
 * A found record is converted by the matching config function. The issuer is a fixed string.
 */
package com.galroto.ctf.idp.oauth;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.oauth.domain.OAuthClient;
import com.galroto.ctf.common.server.oauth.domain.OAuthService;
import com.galroto.ctf.idp.configuration.ClientConfigFunction;
import com.galroto.ctf.idp.configuration.ClientConfiguration;
import com.galroto.ctf.idp.configuration.Configuration;
import com.galroto.ctf.idp.configuration.ServiceConfigFunction;
import com.galroto.ctf.idp.configuration.ServiceConfiguration;
import com.galroto.ctf.oauth.service.OAuthConfigService;
import com.jalvinex.sf.common.user.UserConstants;

import javax.inject.Inject;

class ConfigurationImpl implements Configuration {

    @Inject
    private OAuthConfigService oAuthConfigService;

    @Override
    public String getIssuer() {
        return "urn:ctf:iss:tf-idp";
    }

    @Override
    public ClientConfiguration getClientConfiguration(String clientId) {
        OAuthClient oAuthClient;
        try {
            // The internal lookup declares only NoSuchObjectException here, which is why this
            // method has no permission-denied branch.
            oAuthClient = oAuthConfigService.getClientByClientIdInternal(clientId, new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
        } catch (NoSuchObjectException e) {
            // Null stands for an unregistered client. ClientAuthenticatorImpl treats a null result
            // as unknown credentials.
            return null;
        }
        return ClientConfigFunction.INSTANCE.apply(oAuthClient);
    }

    @Override
    public ServiceConfiguration getServiceConfiguration(String serviceId) {
        OAuthService oAuthService;
        try {
            oAuthService = oAuthConfigService.getServiceByServiceIdInternal(serviceId, new String[]{UserConstants.SYSTEM_USERSESSION_KEY.getGuid()});
        } catch (NoSuchObjectException e) {
            // An unknown service id likewise gives null, so callers must check for null before
            // using the result.
            return null;
        }

        return ServiceConfigFunction.INSTANCE.apply(oAuthService);
    }
}
