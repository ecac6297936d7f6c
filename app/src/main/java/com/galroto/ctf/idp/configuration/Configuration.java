/*
 * Lookup contract for the issuer and for client or service settings by id.
 */
package com.galroto.ctf.idp.configuration;

public interface Configuration {
	public String getIssuer();

	public ClientConfiguration getClientConfiguration(String clientId);

	public ServiceConfiguration getServiceConfiguration(String serviceId);
}
