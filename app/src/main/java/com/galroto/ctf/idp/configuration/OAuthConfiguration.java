package com.galroto.ctf.idp.configuration;

import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Root element of oauth-configuration.xml, read by SystemOAuthConfig. propOrder names the Java
 * fields, so renaming a field needs the same change there. The element order is issuer,
 * client-configurations, service-configurations.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlRootElement(name = "oauth-configuration")
@XmlType(propOrder = { "issuer", "clientConfigurations",
        "serviceConfigurations" })
public class OAuthConfiguration {

    @XmlElement(name = "issuer", required = true)
    protected String issuer;
    // The lists are wrapped, as in <client-configurations><client-configuration>..; services
    // follow the same pattern. If a wrapper element is absent, that list stays null.
    @XmlElementWrapper(name = "client-configurations")
    @XmlElement(name = "client-configuration", required = true)
    protected List<ClientConfiguration> clientConfigurations;
    @XmlElementWrapper(name = "service-configurations")
    @XmlElement(name = "service-configuration", required = true)
    protected List<ServiceConfiguration> serviceConfigurations;

    /**
     * Gets the value of the issuer property.
     * 
     * @return possible object is {@link String }
     * 
     */
    public String getIssuer() {
        return issuer;
    }

    /**
     * Sets the value of the issuer property.
     * 
     * @param value
     *            allowed object is {@link String }
     * 
     */
    public void setIssuer(String value) {
        this.issuer = value;
    }

    /**
     * Gets the value of the clientConfigurations property.
     * 
     * @return possible object is {@link List} of {@link com.galroto.ctf.idp.configuration.ClientConfiguration }
     * 
     */
    public List<ClientConfiguration> getClientConfigurations() {
        // Returns the held list itself, so changes made through it show in this object.
        return clientConfigurations;
    }

    /**
     * Sets the value of the clientConfigurations property.
     * 
     * @param value
     *            allowed object is {@link List} of
     *            {@link com.galroto.ctf.idp.configuration.ClientConfiguration }
     * 
     */
    public void setClientConfigurations(List<ClientConfiguration> value) {
        this.clientConfigurations = value;
    }

    /**
     * Gets the value of the serviceConfigurations property.
     * 
     * @return possible object is {@link List} of {@link com.galroto.ctf.idp.configuration.ServiceConfiguration }
     * 
     */
    public List<ServiceConfiguration> getServiceConfigurations() {
        return serviceConfigurations;
    }

    /**
     * Sets the value of the serviceConfigurations property.
     * 
     * @param value
     *            allowed object is {@link List} of {@link com.galroto.ctf.idp.configuration.ServiceConfiguration }
     * 
     */
    public void setServiceConfigurations(List<ServiceConfiguration> value) {
        this.serviceConfigurations = value;
    }

    @Override
    public String toString() {
        return "OAuthConfiguration{" + "issuer=" + issuer + ", clientConfigurations="
                + clientConfigurations + ", serviceConfigurations=" + serviceConfigurations + '}';
    }
}
