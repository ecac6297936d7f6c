/*
 * Holds a keyword search against one integrated application, bound to the SearchRequest element.
 * Three optional flags choose whether attachments, comments and documents take part, and a list of
 * projects goes with them.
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
 * Request to search the objects of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"keyword", "integratedAppName", "includeAttachment", "includeComment", "includeDocument", "projects"})
@XmlRootElement(name = "SearchRequest")
public class SearchRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String keyword;
    protected String integratedAppName;
    // Wrapper Booleans, so an unset flag stays null and is left out of the XML rather than sent as
    // false.
    protected Boolean includeAttachment;
    protected Boolean includeComment;
    protected Boolean includeDocument;
    protected List<String> projects;

    public String getKeyword() {
        return keyword;
    }

    public void setKeyword(String value) {
        this.keyword = value;
    }

    public String getIntegratedAppName() {
        return integratedAppName;
    }

    public void setIntegratedAppName(String value) {
        this.integratedAppName = value;
    }

    // Returns null when unset, and unboxing it directly, as in if (request.isIncludeAttachment()),
    // then throws NullPointerException; Boolean.TRUE.equals(...) avoids that.
    public Boolean isIncludeAttachment() {
        return includeAttachment;
    }

    public void setIncludeAttachment(Boolean value) {
        this.includeAttachment = value;
    }

    public Boolean isIncludeComment() {
        return includeComment;
    }

    public void setIncludeComment(Boolean value) {
        this.includeComment = value;
    }

    public Boolean isIncludeDocument() {
        return includeDocument;
    }

    public void setIncludeDocument(Boolean value) {
        this.includeDocument = value;
    }

    /**
     * The live list of projects; changes to it change this object. Never null.
     */
    public List<String> getProjects() {
        // Created on first access, so an empty list and a missing projects element read back the
        // same way, as an empty list.
        if (projects == null) {
            projects = new ArrayList<String>();
        }
        return projects;
    }

}
