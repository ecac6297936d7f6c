package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.ProjectPath;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RequestKey;

import java.util.Date;

/**
 * Row of a {@link RepositoryAccessRequestList}: a pending request to change who may access a
 * repository.
 */
public class RepositoryAccessRequestRow extends CustomDataRow {

    private static final long serialVersionUID = -4518179051645464627L;

    private RequestKey mId;

    private ProjectPath mProjectPath;

    private String mProjectTitle;

    private String mSystem;

    private String mSystemTitle;

    private RepositoryKey mRepositoryId;

    private FolderPath mRepositoryPath;

    private String mRepositoryTitle;

    private Date mCreatedDate;

    private String mComment;

    private String mUserList;

    private String mGrantList;

    private String mRevokeList;

    public RequestKey getId() {
        return mId;
    }

    public void setId(RequestKey id) {
        mId = id;
    }

    public ProjectPath getProjectPath() {
        return mProjectPath;
    }

    public void setProjectPath(ProjectPath projectPath) {
        mProjectPath = projectPath;
    }

    public String getProjectTitle() {
        return mProjectTitle;
    }

    public void setProjectTitle(String projectTitle) {
        mProjectTitle = projectTitle;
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

    public RepositoryKey getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(RepositoryKey repositoryId) {
        mRepositoryId = repositoryId;
    }

    public FolderPath getRepositoryPath() {
        return mRepositoryPath;
    }

    public void setRepositoryPath(FolderPath repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    public String getRepositoryTitle() {
        return mRepositoryTitle;
    }

    public void setRepositoryTitle(String repositoryTitle) {
        mRepositoryTitle = repositoryTitle;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public void setCreatedDate(Date createdDate) {
        mCreatedDate = createdDate;
    }

    public String getComment() {
        return mComment;
    }

    public void setComment(String comment) {
        mComment = comment;
    }

    /**
     * @return the usernames to be given access, comma separated
     */
    public String getUserList() {
        return mUserList;
    }

    /**
     * @param userList the usernames to be given access, comma separated
     */
    public void setUserList(String userList) {
        mUserList = userList;
    }

    /**
     * @return the usernames to be granted access
     */
    public String getGrantList() {
        return mGrantList;
    }

    /**
     * @param grantList the usernames to be granted access
     */
    public void setGrantList(String grantList) {
        mGrantList = grantList;
    }

    /**
     * @return the usernames to lose access
     */
    public String getRevokeList() {
        return mRevokeList;
    }

    /**
     * @param revokeList the usernames to lose access
     */
    public void setRevokeList(String revokeList) {
        mRevokeList = revokeList;
    }
}
