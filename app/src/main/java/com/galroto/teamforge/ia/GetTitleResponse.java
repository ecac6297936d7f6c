/*
 * Top-level reply that carries one title string under GetTitleResponse.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The title of an object of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"title"})
@XmlRootElement(name = "GetTitleResponse")
public class GetTitleResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // Null until it is set, so an unset reply marshals as an empty root element.
    protected String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String value) {
        this.title = value;
    }

}
