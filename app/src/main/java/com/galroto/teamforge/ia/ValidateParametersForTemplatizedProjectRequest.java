package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to validate the configuration parameters of a project to be created from a template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectConfigurationParameters"})
@XmlRootElement(name = "ValidateParametersForTemplatizedProjectRequest")
public class ValidateParametersForTemplatizedProjectRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<KeyValuePair> projectConfigurationParameters;

    /**
     * The live list of projectConfigurationParameters; changes to it change this object. Never null.
     */
    public List<KeyValuePair> getProjectConfigurationParameters() {
        if (projectConfigurationParameters == null) {
            projectConfigurationParameters = new ArrayList<KeyValuePair>();
        }
        return projectConfigurationParameters;
    }

}
