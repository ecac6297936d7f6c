/*
 * Carries the search results as one XML string inside the SearchResponse element.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The search results of an integrated application, as XML text.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"results"})
@XmlRootElement(name = "SearchResponse")
public class SearchResponse implements Serializable {

    private static final long serialVersionUID = 1L;
    // Kept as text, so its markup is escaped when marshalled and comes back as a plain string that
    // the receiver must parse itself.
    protected String results;

    public String getResults() {
        return results;
    }

    public void setResults(String value) {
        this.results = value;
    }

}
