package com.galroto.ctf.idp.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for clientConfiguration complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "id", "secret",
		"permittedGrantTypes", "permittedScopes", "tokenLifetime" })
public class ClientConfiguration {

	// JAXB binds the fields directly. propOrder names these Java fields, so renaming a field needs
	// the same change there. The XML element order is id, secret, grant types, scopes,
	// token-lifetime.
	@XmlElement(name = "id", required = true)
	protected String id;
	@XmlElement(name = "secret", required = true)
	protected String secret;
	// Lists are wrapped, as in
	// <permitted-grant-types><grant-type>..</grant-type></permitted-grant-types>.
	@XmlElementWrapper(name = "permitted-grant-types")
	@XmlElement(name = "grant-type", required = true)
	protected List<String> permittedGrantTypes;
	@XmlElementWrapper(name = "permitted-scopes")
	@XmlElement(name = "scope", required = true)
	protected List<String> permittedScopes;
	// This is a primitive, so an unset value reads as 0, never null.
	@XmlElement(name = "token-lifetime", required = true)
	protected int tokenLifetime;

	// JAXB needs a no-argument constructor. The fields stay null, and tokenLifetime stays 0, until
	// unmarshalling fills them.
	public ClientConfiguration() {
		// Used by JAXB
	}

	// The secret is left null. Both lists are stored as passed, not copied, so later changes to
	// them show here.
	public ClientConfiguration(String clientId, List<String> permittedScopes,
			List<String> permittedGrantTypes, int tokenLifetime) {
		this.id = clientId;
		this.permittedScopes = permittedScopes;
		this.permittedGrantTypes = permittedGrantTypes;
		this.tokenLifetime = tokenLifetime;
	}

	/**
	 * Gets the value of the id property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getId() {
		return id;
	}

	/**
	 * Sets the value of the id property.
	 * 
	 * @param value
	 *            allowed object is {@link String }
	 * 
	 */
	public void setId(String value) {
		this.id = value;
	}

	/**
	 * Gets the value of the secret property.
	 * 
	 * @return possible object is {@link String }
	 * 
	 */
	public String getSecret() {
		return secret;
	}

	/**
	 * Sets the value of the secret property.
	 * 
	 * @param secret
	 *            a {@link String} object.
	 */
	public void setSecret(String secret) {
		this.secret = secret;
	}

	/**
	 * Gets the permitted grant types.
	 * 
	 * @return possible object is {@link List} of {@link String }
	 * 
	 */
	public List<String> getPermittedGrantTypes() {
		return permittedGrantTypes;
	}

	/**
	 * Sets the value of the permitted grant types property.
	 * 
	 * @param value
	 *            allowed object is {@link List} of {@link String }
	 * 
	 */
	public void setPermittedGrantTypes(List<String> value) {
		this.permittedGrantTypes = value;
	}

	/**
	 * Gets the value of the permitted scopes property.
	 * 
	 * @return possible object is {@link List} of {@link String }
	 * 
	 */
	public List<String> getPermittedScopes() {
		return permittedScopes;
	}

	/**
	 * Sets the value of the permitted scopes property.
	 * 
	 * @param permittedScopes
	 *            a {@link List} object.
	 */
	public void setPermittedScopes(List<String> permittedScopes) {
		this.permittedScopes = permittedScopes;
	}

	/**
	 * Gets the value of the tokenLifetime property.
	 * 
	 * @return the token lifetime as an int
	 * 
	 */
	public int getTokenLifetime() {
		return tokenLifetime;
	}

	/**
	 * Sets the value of the tokenLifetime property.
	 * 
	 * @param tokenLifetime
	 *            the token lifetime as an int.
	 */
	public void setTokenLifetime(int tokenLifetime) {
		this.tokenLifetime = tokenLifetime;
	}

	// This is an exact, case-sensitive List.contains. permittedScopes must be non-null, or a
	// NullPointerException is thrown.
	public boolean isScopePermitted(String scope) {
		return this.permittedScopes.contains(scope);
	}

	// This is an exact, case-sensitive match. permittedGrantTypes must be non-null.
	public boolean isGrantTypePermitted(String grantType) {
		return this.permittedGrantTypes.contains(grantType);
	}

	@Override
	public String toString() {
		return "ClientConfiguration{" + "id=" + id + ", secret=" + secret
				+ ", permittedGrantTypes=" + permittedGrantTypes
				+ ", permittedScopes=" + permittedScopes + ", tokenLifetime="
				+ tokenLifetime + '}';
	}
}
