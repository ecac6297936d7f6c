/*
 * Carries the ids of the objects named in a commit message, together with the application, project
 * and user ids, as the SCMPreCommitRequest XML element. JAXB reads and writes the fields directly
 * and emits their elements in propOrder sequence.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to check the objects named in an SCM commit message before the commit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"integratedAppId", "projectId", "userId", "objectIds"})
@XmlRootElement(name = "SCMPreCommitRequest")
public class SCMPreCommitRequest implements Serializable {

    // Kept at 1 while the serialized field set stays compatible; changing it makes older
    // serialized instances fail to deserialize.
    private static final long serialVersionUID = 1L;
    protected String integratedAppId;
    protected String projectId;
    protected String userId;
    protected List<String> objectIds;

    public String getIntegratedAppId() {
        return integratedAppId;
    }

    public void setIntegratedAppId(String value) {
        this.integratedAppId = value;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    /**
     * The live list of objectIds; changes to it change this object. Never null.
     */
    public List<String> getObjectIds() {
        // The list is made on first access, so a request built in code, or read from XML without
        // objectIds elements, still yields an empty list to add to.
        if (objectIds == null) {
            objectIds = new ArrayList<String>();
        }
        return objectIds;
    }

}
