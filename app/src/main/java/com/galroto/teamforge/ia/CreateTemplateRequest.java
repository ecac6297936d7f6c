/*
 * Top-level request that names the source project to copy from, an id and a name for the new
 * template, and the creator's id, written in that order. All four are plain strings, and the class
 * checks none of them.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to create a template from a source project.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"sourceProjectId", "templateId", "templateName", "creatorId"})
@XmlRootElement(name = "CreateTemplateRequest")
public class CreateTemplateRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String sourceProjectId;
    protected String templateId;
    protected String templateName;
    // All four fields start as null and are omitted from the XML while unset, so a caller must set
    // each field the receiver needs before sending.
    protected String creatorId;

    public String getSourceProjectId() {
        return sourceProjectId;
    }

    public void setSourceProjectId(String value) {
        this.sourceProjectId = value;
    }

    public String getTemplateId() {
        return templateId;
    }

    public void setTemplateId(String value) {
        this.templateId = value;
    }

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String value) {
        this.templateName = value;
    }

    public String getCreatorId() {
        return creatorId;
    }

    public void setCreatorId(String value) {
        this.creatorId = value;
    }

}
