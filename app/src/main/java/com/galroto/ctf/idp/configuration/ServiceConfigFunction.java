/*
 * Converts a stored OAuth service into a ServiceConfiguration by keeping its id and splitting its
 * comma-separated claims string.
 */
package com.galroto.ctf.idp.configuration;

import com.galroto.ctf.common.server.oauth.domain.OAuthService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public enum ServiceConfigFunction implements Function<OAuthService, ServiceConfiguration> {

    INSTANCE;

    @Override
    public ServiceConfiguration apply(OAuthService oAuthService) {

        if (oAuthService == null) {
            return null;
        }

        List<String> claims = new ArrayList<String>();

        if (oAuthService.getClaims() != null && oAuthService.getClaims().length() > 0) {
            // "email,name" gives [email, name] with no trimming. Arrays.asList returns a
            // fixed-size list, unlike the empty ArrayList kept for null or empty claims.
            claims = Arrays.asList(oAuthService.getClaims().split(","));
        }

        return new ServiceConfiguration(oAuthService.getServiceId(), claims);
    }
}
