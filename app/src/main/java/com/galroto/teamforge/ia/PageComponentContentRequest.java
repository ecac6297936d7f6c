/*
 * Top-level request for page component content. It carries the project id, the project's
 * integrated application id, one page component parameter, a rows-per-page setting and a locale,
 * written in that order. Every field is a plain string with no check, and each is left out of the
 * XML while null.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request for the content of a project page component of an integrated application.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"projectId", "projectIntegratedApplicationId", "pageComponentParam", "rowsPerPage", "locale"})
@XmlRootElement(name = "PageComponentContentRequest")
public class PageComponentContentRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String projectId;
    protected String projectIntegratedApplicationId;
    // Holds one parameter as a single string, while GetPageComponentParametersResponse returns a
    // list of such strings.
    protected String pageComponentParam;
    // Text rather than a number, so the caller must format the count as a string, for example
    // "25". This class does not reject text that is not a number.
    protected String rowsPerPage;
    protected String locale;

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getProjectIntegratedApplicationId() {
        return projectIntegratedApplicationId;
    }

    public void setProjectIntegratedApplicationId(String value) {
        this.projectIntegratedApplicationId = value;
    }

    public String getPageComponentParam() {
        return pageComponentParam;
    }

    public void setPageComponentParam(String value) {
        this.pageComponentParam = value;
    }

    public String getRowsPerPage() {
        return rowsPerPage;
    }

    public void setRowsPerPage(String value) {
        this.rowsPerPage = value;
    }

    public String getLocale() {
        return locale;
    }

    public void setLocale(String value) {
        this.locale = value;
    }

}
