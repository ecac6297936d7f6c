package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The metadata of the templates of an integrated application, keyed by template.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"templateMetadata"})
@XmlRootElement(name = "GetTemplateMetadataResponse")
public class GetTemplateMetadataResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<KeyValuesPair> templateMetadata;

    /**
     * The live list of templateMetadata; changes to it change this object. Never null.
     */
    public List<KeyValuesPair> getTemplateMetadata() {
        if (templateMetadata == null) {
            templateMetadata = new ArrayList<KeyValuesPair>();
        }
        return templateMetadata;
    }

}
