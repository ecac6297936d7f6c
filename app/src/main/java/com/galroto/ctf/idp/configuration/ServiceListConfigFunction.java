/*
 * Turns a service into the scope urn:ctf:services: followed by its id, so id orders gives
 * urn:ctf:services:orders.
 */
package com.galroto.ctf.idp.configuration;

import com.galroto.ctf.common.server.oauth.domain.OAuthService;

import java.util.function.Function;

public enum ServiceListConfigFunction implements Function<OAuthService, String> {

	INSTANCE;

	/** {@inheritDoc} */
	@Override
	public String apply(OAuthService oAuthService) {
		return "urn:ctf:services:" + oAuthService.getServiceId();
	}
}
