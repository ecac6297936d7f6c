/*
 * Wraps one Configuration under the top-level element CreateProjectConfigurationRequest. The empty
 * type name makes the XML type anonymous and tied to this root element.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to create the configuration of an integrated application in a project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configuration"})
@XmlRootElement(name = "CreateProjectConfigurationRequest")
public class CreateProjectConfigurationRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until it is set; JAXB leaves a null field out of the marshalled XML.
    protected Configuration configuration;

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration value) {
        this.configuration = value;
    }

}
