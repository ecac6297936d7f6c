/*
 * Converts a stored OAuth client into a ClientConfiguration. Its services become scope strings and
 * its grant types become grant-type names, while the client id and token lifetime are copied and
 * the secret is left unset.
 */
package com.galroto.ctf.idp.configuration;

import com.galroto.ctf.common.server.oauth.domain.OAuthClient;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;

public enum ClientConfigFunction implements
		Function<OAuthClient, ClientConfiguration> {

	INSTANCE;

	@Override
	public ClientConfiguration apply(OAuthClient oAuthClient) {

		if (oAuthClient == null) {
			return null;
		}

		List<String> scopes = new ArrayList<String>();
		List<String> grantTypes = new ArrayList<String>();

		// Null or empty collections keep the empty ArrayList, so a non-null client never yields
		// null lists. A service with id billing becomes the scope urn:ctf:services:billing.
		if (oAuthClient.getServices() != null
				&& oAuthClient.getServices().size() > 0) {
			scopes = oAuthClient.getServices().stream()
					.map(ServiceListConfigFunction.INSTANCE)
					.collect(Collectors.toList());
		}

		if (oAuthClient.getGrantTypes() != null
				&& oAuthClient.getGrantTypes().size() > 0) {
			grantTypes = oAuthClient.getGrantTypes().stream()
					.map(GrantTypeListConfigFunction.INSTANCE)
					.collect(Collectors.toList());
		}

		return new ClientConfiguration(oAuthClient.getClientId(), scopes,
				grantTypes, oAuthClient.getTokenLifetime());
	}
}
