/*
 * JAXB-bound value object, marshalled by field access in the propOrder sequence: project id, name,
 * URL, parent id, user id, the template flag, then one repeated configurationParameter element per
 * parameter. The scalar fields have plain getters and setters. The parameter list has only a
 * getter, which creates the list on first use.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * The configuration of an integrated application in a project: the project, the user making the
 * change and the parameter values.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "Configuration", propOrder = {"projectId", "projectName", "projectURL", "parentProjectId", "userId", "template", "configurationParameter"})
public class Configuration implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String projectId;
    protected String projectName;
    protected String projectURL;
    protected String parentProjectId;
    protected String userId;
    // Primitive field, so a missing template element leaves it false.
    protected boolean template;
    // Stays null until the getter or unmarshalling fills it, and has no setter, so parameters are
    // added through the list the getter returns.
    protected List<ConfigurationParameter> configurationParameter;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getProjectName() {
        return projectName;
    }

    public void setProjectName(String value) {
        this.projectName = value;
    }

    public String getProjectURL() {
        return projectURL;
    }

    public void setProjectURL(String value) {
        this.projectURL = value;
    }

    public String getParentProjectId() {
        return parentProjectId;
    }

    public void setParentProjectId(String value) {
        this.parentProjectId = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public boolean isTemplate() {
        return template;
    }

    public void setTemplate(boolean value) {
        this.template = value;
    }

    /**
     * The live list of configurationParameter; changes to it change this object. Never null.
     */
    public List<ConfigurationParameter> getConfigurationParameter() {
        // Creating the list here means an object with no parameters still returns an empty list
        // rather than null.
        if (configurationParameter == null) {
            configurationParameter = new ArrayList<ConfigurationParameter>();
        }
        return configurationParameter;
    }

}
