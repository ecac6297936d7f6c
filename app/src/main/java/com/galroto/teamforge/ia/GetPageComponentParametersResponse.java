package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The parameters of the project page component of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"pageComponentParameters"})
@XmlRootElement(name = "GetPageComponentParametersResponse")
public class GetPageComponentParametersResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    protected List<String> pageComponentParameters;

    /**
     * The live list of pageComponentParameters; changes to it change this object. Never null.
     */
    public List<String> getPageComponentParameters() {
        if (pageComponentParameters == null) {
            pageComponentParameters = new ArrayList<String>();
        }
        return pageComponentParameters;
    }

}
