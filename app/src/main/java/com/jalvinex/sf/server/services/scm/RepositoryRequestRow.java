package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;

/**
 * Row of a {@link RepositoryRequestList}: a pending request to create a repository.
 */
public class RepositoryRequestRow extends CustomDataRow {

    private static final long serialVersionUID = 4547979210768098293L;

    private ObjectKey mId;

    private String mTitle;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mCreatedDate;

    private String mName;

    private String mSystem;

    private String mSystemTitle;

    private String mProject;

    private String mProjectTitle;

    private String mComment;

    /**
     * @return the key of the request
     */
    public ObjectKey getId() {
        return mId;
    }

    /**
     * @param id the key of the request
     */
    public void setId(ObjectKey id) {
        mId = id;
    }

    public String getTitle() {
        return mTitle;
    }

    public void setTitle(String title) {
        mTitle = title;
    }

    public String getCreatedByUsername() {
        return mCreatedByUsername;
    }

    public void setCreatedByUsername(String createdByUsername) {
        mCreatedByUsername = createdByUsername;
    }

    public String getCreatedByFullName() {
        return mCreatedByFullName;
    }

    public void setCreatedByFullName(String createdByFullName) {
        mCreatedByFullName = createdByFullName;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the id of the external system
     */
    public String getSystem() {
        return mSystem;
    }

    /**
     * @param system the id of the external system
     */
    public void setSystem(String system) {
        mSystem = system;
    }

    public String getSystemTitle() {
        return mSystemTitle;
    }

    public void setSystemTitle(String systemTitle) {
        mSystemTitle = systemTitle;
    }

    /**
     * @return the path of the project
     */
    public String getProject() {
        return mProject;
    }

    /**
     * @param project the path of the project
     */
    public void setProject(String project) {
        mProject = project;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }
}
