package com.jalvinex.sf.server.services.core;

import com.jalvinex.sf.server.types.ProjectMembershipRequestKey;
import com.jalvinex.sf.server.types.ProjectPath;

/**
 * Data object of a user's request to join or leave a project.
 */
public class ProjectMembershipRequestDO extends EntityDO {

    private static final long serialVersionUID = -2839186107691001244L;

    private ProjectMembershipRequestKey mId;

    private String mCreatedBy;

    private ProjectPath mProjectPath;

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
     * @return the project
     */
    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    /**
     * @param projectPath the project
     */
    public void setProjectPath(ProjectPath projectPath) {
        mProjectPath = projectPath;
    }

    /**
     * @return "add" to join the project, "remove" to leave it
     */
    public String getType() {
        return mType;
    }

    /**
     * @param type "add" to join the project, "remove" to leave it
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
     * @return the comment of the project administrator who handled the request
     */
    public String getResponseComment() {
        return mResponseComment;
    }

    /**
     * @param responseComment the comment of the project administrator who handled the request
     */
    public void setResponseComment(String responseComment) {
        mResponseComment = responseComment;
    }
}
