package com.galroto.ctf.idp.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>
 * Java class for serviceConfiguration complex type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(propOrder = { "id", "claims" })
public class ServiceConfiguration {

	// The fields are bound directly. Claims are wrapped as <claims><claim>..</claim></claims>, and
	// id comes before claims.
	@XmlElement(name = "id", required = true)
	protected String id;
	@XmlElementWrapper(name = "claims")
	@XmlElement(name = "claim", required = true)
	protected List<String> claims;

	// JAXB needs a no-argument constructor. The fields stay null until unmarshalling fills them.
	public ServiceConfiguration() {
		// Used by JAXB
	}

	// The claims list is stored as passed, not copied.
	public ServiceConfiguration(String serviceId, List<String> claims) {
		this.id = serviceId;
		this.claims = claims;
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
	 * Gets the value of the claims property.
	 * 
	 * @return possible object is {@link List} of {@link String }
	 * 
	 */
	public List<String> getClaims() {
		return claims;
	}

	/**
	 * Sets the value of the claims property.
	 * 
	 * @param claims
	 *            a {@link List} object.
	 */
	public void setClaims(List<String> claims) {
		this.claims = claims;
	}

	@Override
	public String toString() {
		return "ServiceConfiguration{" + "id=" + id + ", claims=" + claims
				+ '}';
	}
}
