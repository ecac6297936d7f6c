/*
 * Top-level request whose only field is a locale, under GetTemplateMetadataRequest. No template is
 * named.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the metadata of the templates of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"locale"})
@XmlRootElement(name = "GetTemplateMetadataRequest")
public class GetTemplateMetadataRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // A plain string, sent unchanged and left out while null.
    protected String locale;

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
