package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The content of a template, keyed by content type.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"templateContent"})
@XmlRootElement(name = "GetTemplateContentResponse")
public class GetTemplateContentResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<KeyValuesPair> templateContent;

    /**
     * The live list of templateContent; changes to it change this object. Never null.
     */
    public List<KeyValuesPair> getTemplateContent() {
        if (templateContent == null) {
            templateContent = new ArrayList<KeyValuesPair>();
        }
        return templateContent;
    }

}
