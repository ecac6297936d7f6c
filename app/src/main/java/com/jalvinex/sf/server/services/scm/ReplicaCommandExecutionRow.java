package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.CustomDataRow;
import com.jalvinex.sf.server.types.NamedValues;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;
import com.jalvinex.sf.server.types.ReplicaServerKey;

import java.util.Date;

/**
 * Row of a {@link ReplicaCommandExecutionList}: a command queued for a replica server.
 */
public class ReplicaCommandExecutionRow extends CustomDataRow {

    private static final long serialVersionUID = 457091446935718400L;

    private ReplicaCommandExecutionKey mId;

    private String mCommand;

    private ReplicaServerKey mReplicaServerId;

    private String mRespositoryName;

    private String mRepositoryId;

    private String mRepositoryTitle;

    private NamedValues mParameters;

    private Date mCreatedAt;

    private Date mUpdatedAt;

    private String mState;

    private String mResult;

    private Integer mRevision;

    private String mCommitId;

    public ReplicaCommandExecutionKey getId() {
        return mId;
    }

    public void setId(ReplicaCommandExecutionKey id) {
        mId = id;
    }

    public String getCommand() {
        return mCommand;
    }

    public void setCommand(String command) {
        mCommand = command;
    }

    public ReplicaServerKey getReplicaServerId() {
        return mReplicaServerId;
    }

    public void setReplicaServerId(ReplicaServerKey replicaServerId) {
        mReplicaServerId = replicaServerId;
    }

    /**
     * @return the name of the repository the command is for
     */
    public String getRespositoryName() {
        return mRespositoryName;
    }

    /**
     * @param respositoryName the name of the repository the command is for
     */
    public void setRespositoryName(String respositoryName) {
        mRespositoryName = respositoryName;
    }

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        mRepositoryId = repositoryId;
    }

    public String getRepositoryTitle() {
        return mRepositoryTitle;
    }

    public void setRepositoryTitle(String repositoryTitle) {
        mRepositoryTitle = repositoryTitle;
    }

    /**
     * @return the parameters of the command
     */
    public NamedValues getParameters() {
        return mParameters;
    }

    /**
     * @param parameters the parameters of the command
     */
    public void setParameters(NamedValues parameters) {
        mParameters = parameters;
    }

    public Date getCreatedAt() {
        return mCreatedAt;
    }

    public void setCreatedAt(Date createdAt) {
        mCreatedAt = createdAt;
    }

    public Date getUpdatedAt() {
        return mUpdatedAt;
    }

    public void setUpdatedAt(Date updatedAt) {
        mUpdatedAt = updatedAt;
    }

    public String getState() {
        return mState;
    }

    public void setState(String state) {
        mState = state;
    }

    public String getResult() {
        return mResult;
    }

    public void setResult(String result) {
        mResult = result;
    }

    /**
     * @return the revision the command is for, -1 if it is not a number
     */
    public Integer getRevision() {
        return mRevision;
    }

    /**
     * @param revision the revision the command is for, -1 if it is not a number
     */
    public void setRevision(Integer revision) {
        mRevision = revision;
    }

    /**
     * @return the id of the commit the command is for
     */
    public String getCommitId() {
        return mCommitId;
    }

    /**
     * @param commitId the id of the commit the command is for
     */
    public void setCommitId(String commitId) {
        mCommitId = commitId;
    }
}
