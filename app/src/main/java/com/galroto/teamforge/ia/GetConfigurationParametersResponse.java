package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The configuration parameters of an integrated application in a project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"configurationParameter"})
@XmlRootElement(name = "GetConfigurationParametersResponse")
public class GetConfigurationParametersResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<ConfigurationParameter> configurationParameter;

    /**
     * The live list of configurationParameter; changes to it change this object. Never null.
     */
    public List<ConfigurationParameter> getConfigurationParameter() {
        if (configurationParameter == null) {
            configurationParameter = new ArrayList<ConfigurationParameter>();
        }
        return configurationParameter;
    }

}
