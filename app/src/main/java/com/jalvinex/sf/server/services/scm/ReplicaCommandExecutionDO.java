package com.jalvinex.sf.server.services.scm;

import com.jalvinex.sf.server.services.core.ObjectDO;
import com.jalvinex.sf.server.types.ReplicaCommandExecutionKey;

import java.util.Date;

/**
 * Data object of a command queued for a replica server.
 */
public class ReplicaCommandExecutionDO extends ObjectDO {

    private static final long serialVersionUID = -4583133260379796381L;

    private String mCommand;

    private String mReplicaServerId;

    private String mRepositoryName;

    private Date mCreatedAt;

    private Date mUpdatedAt;

    private String mState;

    private String mResult;


    /**
     * @return the key of the replica command execution
     */
    @Override
    public ReplicaCommandExecutionKey getId() {
        return (ReplicaCommandExecutionKey) super.getId();
    }
    /**
     * @return the name of the command
     */
    public String getCommand() {
        return mCommand;
    }

    /**
     * @param command the name of the command
     */
    public void setCommand(String command) {
        mCommand = command;
    }

    /**
     * @return the id of the replica server
     */
    public String getReplicaServerId() {
        return mReplicaServerId;
    }

    /**
     * @param replicaServerId the id of the replica server
     */
    public void setReplicaServerId(String replicaServerId) {
        mReplicaServerId = replicaServerId;
    }

    /**
     * @return the name of the repository the command is for
     */
    public String getRepositoryName() {
        return mRepositoryName;
    }

    /**
     * @param repositoryName the name of the repository the command is for
     */
    public void setRepositoryName(String repositoryName) {
        mRepositoryName = repositoryName;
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

    /**
     * @return the state of the command, null if none
     */
    public String getState() {
        return mState;
    }

    /**
     * @param state the state of the command, null if none
     */
    public void setState(String state) {
        mState = state;
    }

    /**
     * @return the result of the command, null while it runs
     */
    public String getResult() {
        return mResult;
    }

    /**
     * @param result the result of the command, null while it runs
     */
    public void setResult(String result) {
        mResult = result;
    }
}
