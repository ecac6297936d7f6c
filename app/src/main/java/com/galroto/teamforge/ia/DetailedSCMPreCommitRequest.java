/*
 * Asks an integrated application to judge a commit before it is made. It gives the application and
 * project ids, the committer's user name, the repository id and path, and the commit message.
 * Unlike DetailedSCMPostCommitRequest, it has no commit id, date or file list.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Request to check an SCM commit, with its repository and commit message, before the commit.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"integratedAppId", "projectId", "userName", "repositoryId", "repositoryPath", "commitMessage"})
@XmlRootElement(name = "DetailedSCMPreCommitRequest")
public class DetailedSCMPreCommitRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String integratedAppId;
    protected String projectId;
    protected String userName;
    // Both repositoryId and repositoryPath are sent, the same pair that
    // DetailedSCMPostCommitRequest carries, and neither is checked here.
    protected String repositoryId;
    protected String repositoryPath;
    // The only commit content in this request. It is passed on as given and is null if never set.
    protected String commitMessage;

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

    public String getUserName() {
        return userName;
    }

    public void setUserName(String value) {
        this.userName = value;
    }

    public String getRepositoryId() {
        return repositoryId;
    }

    public void setRepositoryId(String value) {
        this.repositoryId = value;
    }

    public String getRepositoryPath() {
        return repositoryPath;
    }

    public void setRepositoryPath(String value) {
        this.repositoryPath = value;
    }

    public String getCommitMessage() {
        return commitMessage;
    }

    public void setCommitMessage(String value) {
        this.commitMessage = value;
    }

}
