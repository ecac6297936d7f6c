package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.RequestKey;

import java.util.Date;

/**
 * A row of a {@link ProjectRequestList}: a request for a new project.
 */
public class ProjectRequestRow extends CustomDataRow {

    private static final long serialVersionUID = 6571392904601609557L;

    private RequestKey mId;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mCreatedDate;

    private String mTitle;

    private String mDescription;

    private String mHomePage;

    private boolean mPreserveHtmlHead;

    /**
     * @return the request
     */
    public RequestKey getId() {
        return mId;
    }

    /**
     * @param id the request
     */
    public void setId(RequestKey id) {
        mId = id;
    }

    /**
     * @return the username of the requester
     */
    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    /**
     * @param createdByUsername the username of the requester
     */
    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    /**
     * @return the full name of the requester
     */
    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    /**
     * @param createdByFullName the full name of the requester
     */
    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    /**
     * @return when the request was made
     */
    public Date getCreatedDate() {
        return mCreatedDate;
    }

    /**
     * @param createdDate when the request was made
     */
    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    /**
     * @return the title of the requested project
     */
    public String getTitle() {
        return mTitle;
    }

    /**
     * @param title the title of the requested project
     */
    public void setTitle(String title) {
        mTitle = title;
    }

    /**
     * @return its description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description its description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return its home page
     */
    public String getHomePage() {
        return mHomePage;
    }

    /**
     * @param homePage its home page
     */
    public void setHomePage(String homePage) {
        mHomePage = homePage;
    }

    /**
     * @return true if its home page keeps its HTML head
     */
    public boolean getPreserveHtmlHead() {
        return mPreserveHtmlHead;
    }

    /**
     * @param preserveHtmlHead true if its home page keeps its HTML head
     */
    public void setPreserveHtmlHead(boolean preserveHtmlHead) {
        mPreserveHtmlHead = preserveHtmlHead;
    }
}
