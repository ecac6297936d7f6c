package com.jalvinex.sf.server.services.core;

import java.util.Date;

/**
 * Data object of a user's request for a role in a project.
 */
public class RoleRequestDO extends ObjectDO {

    private static final long serialVersionUID = -9192071824526300160L;

    private String mRoleId;

    private String mRoleTitle;

    private String mRoleType;

    private String mProjectId;

    private String mProjectTitle;

    private String mProjectPathString;

    private String mStatus;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mDateCreated;

    private String mLastModifiedByUsername;

    private String mLastModifiedByFullName;

    private Date mDateLastModified;

    /**
     * @return the id of the role
     */
    public String getRoleId() {
        return mRoleId;
    }

    /**
     * @param roleId the id of the role
     */
    public void setRoleId(String roleId) {
        mRoleId = roleId;
    }

    /**
     * @return the title of the role
     */
    public String getRoleTitle() {
        return mRoleTitle;
    }

    /**
     * @param roleTitle the title of the role
     */
    public void setRoleTitle(String roleTitle) {
        mRoleTitle = roleTitle;
    }

    /**
     * @return the type of the role
     */
    public String getRoleType() {
        return mRoleType;
    }

    /**
     * @param roleType the type of the role
     */
    public void setRoleType(String roleType) {
        mRoleType = roleType;
    }

    /**
     * @return the id of the project
     */
    public String getProjectId() {
        return mProjectId;
    }

    /**
     * @param projectId the id of the project
     */
    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    /**
     * @return the title of the project
     */
    public String getProjectTitle() {
        return mProjectTitle;
    }

    /**
     * @param projectTitle the title of the project
     */
    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
    }

    /**
     * @return the path of the project
     */
    public String getProjectPathString() {
        return mProjectPathString;
    }

    /**
     * @param projectPathString the path of the project
     */
    public void setProjectPathString(String projectPathString) {
        mProjectPathString = projectPathString;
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
