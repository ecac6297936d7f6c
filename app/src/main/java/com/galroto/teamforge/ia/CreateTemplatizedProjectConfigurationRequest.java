/*
 * Top-level request that pairs a title and a template id with a Configuration, marshalled as
 * title, templateId, configuration. Its shape extends CreateProjectConfigurationRequest by the two
 * leading strings.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to create the configuration of a project created from a template project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"title", "templateId", "configuration"})
@XmlRootElement(name = "CreateTemplatizedProjectConfigurationRequest")
public class CreateTemplatizedProjectConfigurationRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String title;
    // Written between title and configuration; reordering the propOrder entries changes the
    // element order that the receiver sees.
    protected String templateId;
    protected Configuration configuration;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String value) {
        this.templateId = value;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public void setConfiguration(Configuration value) {
        this.configuration = value;
    }

}
