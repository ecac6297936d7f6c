/*
 * Carries a finished commit to an integrated application. It holds where the commit happened
 * (application, project, integration server, repository id and path), who made it, the commit id,
 * message and date, the associations created, and the changed files. Scalar fields have plain
 * getters and setters. The two lists have only getters, which create them on first access, so
 * callers fill them by adding to the returned list. Elements are written in propOrder order.
 */
package com.galroto.teamforge.ia;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlSchemaType;
import javax.xml.bind.annotation.XmlType;
import javax.xml.datatype.XMLGregorianCalendar;

/**
 * Notification of an SCM commit with its details and changed files.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {"integratedAppId", "projectId", "userName", "scmIntegrationServerId", "repositoryId", "repositoryPath", "commitId", "commitMessage", "commitDate", "associationsCreated", "filesChanged"})
@XmlRootElement(name = "DetailedSCMPostCommitRequest")
public class DetailedSCMPostCommitRequest implements Serializable {

    private static final long serialVersionUID = 1L;
    protected String integratedAppId;
    protected String projectId;
    // Identifies the committer by user name, whereas SCMPostCommitRequest sends a userId.
    protected String userName;
    protected String scmIntegrationServerId;
    protected String repositoryId;
    protected String repositoryPath;
    protected String commitId;
    protected String commitMessage;
    // Marked as xs:dateTime, so JAXB writes the calendar in that lexical form and includes the
    // time zone only when the calendar has one set.
    @XmlSchemaType(name = "dateTime")
    protected XMLGregorianCalendar commitDate;
    // Null until first read through getAssociationsCreated. There is no setter, so content comes
    // either from JAXB filling the field or from adding to the list the getter returns.
    protected List<String> associationsCreated;
    // ScmFile entries, null until getFilesChanged first runs, and filled the same way as
    // associationsCreated.
    protected List<ScmFile> filesChanged;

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

    public String getScmIntegrationServerId() {
        return scmIntegrationServerId;
    }

    public void setScmIntegrationServerId(String value) {
        this.scmIntegrationServerId = value;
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

    public XMLGregorianCalendar getCommitDate() {
        return commitDate;
    }

    public void setCommitDate(XMLGregorianCalendar value) {
        this.commitDate = value;
    }

    /**
     * The live list of associationsCreated; changes to it change this object. Never null.
     */
    public List<String> getAssociationsCreated() {
        // The first call stores a new empty ArrayList and every later call returns that same
        // instance. If the getter is never called and no elements arrive, the field stays null,
        // which JAXB writes exactly like an empty list: as no elements.
        if (associationsCreated == null) {
            associationsCreated = new ArrayList<String>();
        }
        return associationsCreated;
    }

    /**
     * The live list of filesChanged; changes to it change this object. Never null.
     */
    public List<ScmFile> getFilesChanged() {
        // Same lazy pattern as getAssociationsCreated. A caller that keeps the returned list sees
        // later additions made through any other reference.
        if (filesChanged == null) {
            filesChanged = new ArrayList<ScmFile>();
        }
        return filesChanged;
    }

}
