/*
 * Top-level request that carries a project id and a locale, written in that order under
 * GetPageComponentParametersRequest.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the parameters of the project page component of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectId", "locale"})
@XmlRootElement(name = "GetPageComponentParametersRequest")
public class GetPageComponentParametersRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until it is set; then the element is left out.
    protected String projectId;
    // A plain string with no format check, so whatever text the caller sets is sent unchanged.
    protected String locale;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
