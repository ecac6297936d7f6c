/*
 * Top-level request that carries one object id under GetTitleRequest, in the same shape as
 * GetProjectIdRequest.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the title of an object of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectId"})
@XmlRootElement(name = "GetTitleRequest")
public class GetTitleRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Sent as given, with no check, and omitted while null.
    protected String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String value) {
        this.objectId = value;
    }

}
