package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.ProjectPath;

import java.util.Date;
import java.util.HashMap;

/**
 * Data object of a request for a new project, waiting for approval.
 */
public class ProjectRequestDO extends ObjectDO {

    private static final long serialVersionUID = 4100525059866848891L;

    private String mTitle;

    private String mName;

    private String mDescription;

    private ProjectPath mParentPath;

    private ProjectKey mTemplateId;

    private HashMap mIntegratedAppParams;

    private String mStatus;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mDateCreated;

    private String mLastModifiedByUsername;

    private String mLastModifiedByFullName;

    private Date mDateLastModified;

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
     * @return the name of the requested project
     */
    public String getName() {
        return mName;
    }

    /**
     * @param name the name of the requested project
     */
    public void setName(String name) {
        mName = name;
    }

    /**
     * @return the description
     */
    public String getDescription() {
        return mDescription;
    }

    /**
     * @param description the description
     */
    public void setDescription(String description) {
        mDescription = description;
    }

    /**
     * @return the parent project
     */
    public ProjectPath getParentPath() {
        return mParentPath;
    }

    /**
     * @param parentPath the parent project
     */
    public void setParentPath(ProjectPath parentPath) {
        mParentPath = parentPath;
    }

    /**
     * @return the template to create the project from, or null
     */
    public ProjectKey getTemplateId() {
        return mTemplateId;
    }

    /**
     * @param templateId the template to create the project from, or null
     */
    public void setTemplateId(ProjectKey templateId) {
        mTemplateId = templateId;
    }

    /**
     * @return the parameters of integrated applications for the project, by name
     */
    public HashMap getIntegratedAppParams() {
        return mIntegratedAppParams;
    }

    /**
     * @param integratedAppParams the parameters of integrated applications for the project, by name
     */
    public void setIntegratedAppParams(HashMap integratedAppParams) {
        mIntegratedAppParams = integratedAppParams;
    }

    /**
     * @return the status of the request
     */
    public String getStatus() {
        return mStatus;
    }

    /**
     * @param status the status of the request
     */
    public void setStatus(String status) {
        mStatus = status;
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
    public Date getDateCreated() {
        return mDateCreated;
    }

    /**
     * @param dateCreated when the request was made
     */
    public void setDateCreated(Date dateCreated) {
        mDateCreated = dateCreated;
    }

    /**
     * @return who handled the request last
     */
    public String getLastModifiedByUsername() {
        return mLastModifiedByUsername;
    }

    /**
     * @param lastModifiedByUsername who handled the request last
     */
    public void setLastModifiedByUsername(String lastModifiedByUsername) {
        mLastModifiedByUsername = lastModifiedByUsername;
    }

    /**
     * @return the full name of who handled it last
     */
    public String getLastModifiedByFullName() {
        return mLastModifiedByFullName;
    }

    /**
     * @param lastModifiedByFullName the full name of who handled it last
     */
    public void setLastModifiedByFullName(String lastModifiedByFullName) {
        mLastModifiedByFullName = lastModifiedByFullName;
    }

    /**
     * @return when the request was handled last
     */
    public Date getDateLastModified() {
        return mDateLastModified;
    }

    /**
     * @param dateLastModified when the request was handled last
     */
    public void setDateLastModified(Date dateLastModified) {
        mDateLastModified = dateLastModified;
    }
}
