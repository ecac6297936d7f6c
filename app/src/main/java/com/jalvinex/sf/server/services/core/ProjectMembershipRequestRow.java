package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;

import java.util.Date;

/**
 * A row of a {@link ProjectMembershipRequestList}: a request to join or leave a project.
 */
public class ProjectMembershipRequestRow extends CustomDataRow {

    private static final long serialVersionUID = -5014363087374225917L;

    private ProjectMembershipRequestKey mId;

    private String mCreatedBy;

    private String mCreatedByFullName;

    private Date mDateCreated;

    private String mLastModifiedBy;

    private String mLastModifiedByFullName;

    private Date mDateLastModified;

    private String mProjectPath;

    private String mProjectTitle;

    private String mType;

    private String mStatus;

    private String mRequestComment;

    private String mResponseComment;

    /**
     * @return the request
     */
    public ProjectMembershipRequestKey getId() {
        return mId;
    }

    /**
     * @param id the request
     */
    public void setId(ProjectMembershipRequestKey id) {
        mId = id;
    }

    /**
     * @return the username of the requester
     */
    public String getCreatedBy() {
        return mCreatedBy;
    }

    /**
     * @param createdBy the username of the requester
     */
    public void setCreatedBy(String createdBy) {
        mCreatedBy = createdBy;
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
    public String getLastModifiedBy() {
        return mLastModifiedBy;
    }

    /**
     * @param lastModifiedBy who handled the request last
     */
    public void setLastModifiedBy(String lastModifiedBy) {
        mLastModifiedBy = lastModifiedBy;
    }

    /**
     * @return the full name of who handled the request last
     */
    public String getLastModifiedByFullName() {
        return mLastModifiedByFullName;
    }

    /**
     * @param lastModifiedByFullName the full name of who handled the request last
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

    /**
     * @return the path of the project
     */
    public String getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the path of the project
     */
    public void setProjectPath(String projectPath) {
        mProjectPath = projectPath;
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
     * @return "add" or "remove"
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type "add" or "remove"
     */
    public void setType(String type) {
        mType = type;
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
     * @return the comment of the requester
     */
    public String getRequestComment() {
        return mRequestComment;
    }

    /**
     * @param requestComment the comment of the requester
     */
    public void setRequestComment(String requestComment) {
        mRequestComment = requestComment;
    }

    /**
     * @return the comment of the administrator
     */
    public String getResponseComment() {
        return mResponseComment;
    }

    /**
     * @param responseComment the comment of the administrator
     */
    public void setResponseComment(String responseComment) {
        mResponseComment = responseComment;
    }
}
