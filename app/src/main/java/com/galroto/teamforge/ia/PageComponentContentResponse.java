/*
 * Top-level reply that carries the page component content as one string under
 * PageComponentContentResponse.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The content of a project page component of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"content"})
@XmlRootElement(name = "PageComponentContentResponse")
public class PageComponentContentResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // A single string, so any markup inside it travels as escaped text within the element, not as
    // child elements.
    protected String content;

    public String getContent() {
        return content;
    }

    public void setContent(String value) {
        this.content = value;
    }

}
