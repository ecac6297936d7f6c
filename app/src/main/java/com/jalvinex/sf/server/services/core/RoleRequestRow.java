package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ObjectKey;

import java.util.Date;

/**
 * A row of a {@link RoleRequestList}: a request for a role.
 */
public class RoleRequestRow extends CustomDataRow {

    private static final long serialVersionUID = -559426968792777791L;

    private ObjectKey mId;

    private String mRoleId;

    private String mRoleTitle;

    private String mRoleType;

    private String mProjectId;

    private String mProjetPath;

    private String mProjetTitle;

    private String mStatus;

    private Date mCreatedDate;

    private String mCreatedByUsername;

    private String mCreatedByFullName;

    private Date mLastModifiedDate;

    private String mLastModifiedUsername;

    private String mLastModifiedUserFullName;

    /**
     * @return the request
     */
    public ObjectKey getId() {
        return mId;
    }

    /**
     * @param id the request
     */
    public void setId(ObjectKey id) {
        mId = id;
    }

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
     * @return the path of the project
     */
    public String getProjetPath() {
        return mProjetPath;
    }

    /**
     * @param projetPath the path of the project
     */
    public void setProjetPath(String projetPath) {
        mProjetPath = projetPath;
    }

    /**
     * @return the title of the project
     */
    public String getProjetTitle() {
        return mProjetTitle;
    }

    /**
     * @param projetTitle the title of the project
     */
    public void setProjetTitle(String projetTitle) {
        mProjetTitle = projetTitle;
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
     * @return when the request was handled last
     */
    public Date getLastModifiedDate() {
        return mLastModifiedDate;
    }

    /**
     * @param lastModifiedDate when the request was handled last
     */
    public void setLastModifiedDate(Date lastModifiedDate) {
        mLastModifiedDate = lastModifiedDate;
    }

    /**
     * @return who handled the request last
     */
    public String getLastModifiedUsername() {
        return mLastModifiedUsername;
    }

    /**
     * @param lastModifiedUsername who handled the request last
     */
    public void setLastModifiedUsername(String lastModifiedUsername) {
        mLastModifiedUsername = lastModifiedUsername;
    }

    /**
     * @return the full name of who handled it last
     */
    public String getLastModifiedUserFullName() {
        return mLastModifiedUserFullName;
    }

    /**
     * @param lastModifiedUserFullName the full name of who handled it last
     */
    public void setLastModifiedUserFullName(String lastModifiedUserFullName) {
        mLastModifiedUserFullName = lastModifiedUserFullName;
    }
}
