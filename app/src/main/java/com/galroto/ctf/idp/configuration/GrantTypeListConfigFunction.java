/*
 * Maps a grant-type entity to its name string, which ClientConfigFunction uses to build a client's
 * permitted grant types.
 */
package com.galroto.ctf.idp.configuration;

import com.galroto.ctf.common.server.oauth.domain.OAuthGrantType;

import java.util.function.Function;

public enum GrantTypeListConfigFunction implements Function<OAuthGrantType, String> {
    INSTANCE;

    @Override
    public String apply(OAuthGrantType oAuthGrantType) {
        return oAuthGrantType.getGrantType();
    }
}
