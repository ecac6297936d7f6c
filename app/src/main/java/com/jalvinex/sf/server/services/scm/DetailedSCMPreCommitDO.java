package com.jalvinex.sf.server.services.scm;

import java.io.Serializable;

/**
 * A commit about to be made, as checked by integrated applications before the SCM server accepts
 * it. It is published with a {@link DetailedSCMPreCommitEvent}; a handler that finds the commit
 * invalid marks it so and gives the reason. A commit is valid until a handler marks it invalid.
 */
public class DetailedSCMPreCommitDO implements Serializable {

    private static final long serialVersionUID = 1042046835483217189L;

    private String mIntegratedAppId;

    private String mProjectId;

    private String mUserName;

    private String mRepositoryId;

    private String mRepositoryPath;

    private String mCommitMessage;

    private String mCommitValidityMessage;

    public String getIntegratedAppId() {
        return mIntegratedAppId;
    }

    public void setIntegratedAppId(String integratedAppId) {
        mIntegratedAppId = integratedAppId;
    }

    public String getProjectId() {
        return mProjectId;
    }

    public void setProjectId(String projectId) {
        mProjectId = projectId;
    }

    public String getUserName() {
        return mUserName;
    }

    public void setUserName(String userName) {
        mUserName = userName;
    }

    public String getRepositoryId() {
        return mRepositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        mRepositoryId = repositoryId;
    }

    public String getRepositoryPath() {
        return mRepositoryPath;
    }

    public void setRepositoryPath(String repositoryPath) {
        mRepositoryPath = repositoryPath;
    }

    public String getCommitMessage() {
        return mCommitMessage;
    }

    public void setCommitMessage(String commitMessage) {
        mCommitMessage = commitMessage;
    }

    /**
     * @return why the commit is not valid, null if no reason was given
     */
    public String getCommitValidityMessage() {
        return mCommitValidityMessage;
    }

    /**
     * @param commitValidityMessage why the commit is not valid, null if no reason was given
     */
    public void setCommitValidityMessage(String commitValidityMessage) {
        mCommitValidityMessage = commitValidityMessage;
    }

    private boolean mValidCommit = true;

    /**
     * @return false if a handler found the commit invalid
     */
    public boolean getValidCommit() {
        return mValidCommit;
    }

    /**
     * @param validCommit false if the commit is not valid
     */
    public void setValidCommit(boolean validCommit) {
        mValidCommit = validCommit;
    }
}
