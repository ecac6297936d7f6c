/*
 * Top-level request that carries only a projectId. It sends no locale, unlike
 * GetPageComponentParametersRequest, which sends both.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the configuration parameters of an integrated application in a project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectId"})
@XmlRootElement(name = "GetConfigurationParametersRequest")
public class GetConfigurationParametersRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until it is set, and omitted from the XML while null.
    protected String projectId;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

}
