/*
 * Notifies an integrated application of a completed commit. It gives the application, project,
 * committer, integration server, repository path, commit id, message and changed files, and every
 * field is a plain string with a getter and a setter. Elements are written in propOrder order.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Notification of an SCM commit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"integratedAppId", "projectId", "userId", "scmIntegrationServerId", "repositoryPath", "commitId", "commitMessage", "filesChanged"})
@XmlRootElement(name = "SCMPostCommitRequest")
public class SCMPostCommitRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String integratedAppId;
    protected String projectId;
    // Names the committer by id, whereas DetailedSCMPostCommitRequest uses userName.
    protected String userId;
    protected String scmIntegrationServerId;
    // Only the path locates the repository; unlike the detailed request, no repository id, commit
    // date or associations are sent.
    protected String repositoryPath;
    protected String commitId;
    protected String commitMessage;
    // The changed files travel as one string rather than a list. The class sets no rule for
    // separating several files, so sender and receiver must agree on one.
    protected String filesChanged;

    public String getIntegratedAppId() {
        return integratedAppId;
    }

    public void setIntegratedAppId(String value) {
        this.integratedAppId = value;
    }

    public String getProjectId() {
        return projectId;
    }

    public void setProjectId(String value) {
        this.projectId = value;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String value) {
        this.userId = value;
    }

    public String getScmIntegrationServerId() {
        return scmIntegrationServerId;
    }

    public void setScmIntegrationServerId(String value) {
        this.scmIntegrationServerId = value;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String value) {
        this.repositoryPath = value;
    }

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String value) {
        this.commitId = value;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String value) {
        this.commitMessage = value;
    }

    public String getFilesChanged() {
        return filesChanged;
    }

    public void setFilesChanged(String value) {
        this.filesChanged = value;
    }

}
