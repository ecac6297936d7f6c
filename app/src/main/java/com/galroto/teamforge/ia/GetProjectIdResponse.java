/*
 * Top-level reply that carries one project id under GetProjectIdResponse; GetProjectIdRequest has
 * the same single-string shape.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The id of the project an object of an integrated application belongs to.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectId"})
@XmlRootElement(name = "GetProjectIdResponse")
public class GetProjectIdResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until it is set, so an unset reply marshals as an empty root element.
    protected String projectId;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

}
