/*
 * Top-level request that carries one object id under GetProjectIdRequest, with no project or
 * application context.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the project an object of an integrated application belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"objectId"})
@XmlRootElement(name = "GetProjectIdRequest")
public class GetProjectIdRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    // Sent as given. The class does not check it, and it is omitted while null.
    protected String objectId;

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String value) {
        this.objectId = value;
    }

}
