/*
 * Top-level request that carries a template name and a locale, written in that order under
 * GetTemplateContentRequest.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the content of a template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"templateName", "locale"})
@XmlRootElement(name = "GetTemplateContentRequest")
public class GetTemplateContentRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Names the template by name only, while CreateTemplateRequest carries both a template id and
    // a template name.
    protected String templateName;
    protected String locale;

    public String getTemplateName() {
        return templateName;
    }

    public void setTemplateName(String value) {
        this.templateName = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
