/*
 * Maps rows of scm_file_version, each tying one file (fileId, an ScmFile id) to one commit
 * (commitId) with a revision string, a status and a referenced file name and version. Callers look
 * rows up through three named queries: by version within a repository, by commit, or the Git
 * commit pseudo-file row of a commit.
 */
package com.galroto.ctf.scm.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A version of an SCM file, recorded by a commit. A Git commit also records a version of the
 * pseudo file "GIT Commit", whose version is the commit id; FileVersion.findByGitCommitId finds it.
 */
@Entity
@Table(name = "scm_file_version")
@NamedQueries({
        // FileVersion holds no repository id, so the query reaches it through the ScmFile row
        // whose id equals fileId. It can return several rows when more than one file of the
        // repository carries the same version string.
        @NamedQuery(name = "FileVersion.findByVersionAndRepositoryId", query = "SELECT fv FROM FileVersion fv, ScmFile f WHERE fv.fileId = f.id AND f.repositoryId = :repositoryId AND fv.version = :version"),
        @NamedQuery(name = "FileVersion.findByCommitId", query = "SELECT fv FROM FileVersion fv WHERE fv.commitId = :commitId"),
        @NamedQuery(name = "FileVersion.findByGitCommitId", query = "SELECT fv FROM FileVersion fv, ScmFile f WHERE fv.fileId = f.id AND fv.commitId = :commitId AND f.filename = 'GIT Commit'") })
public class FileVersion implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Holds the id of the ScmFile this is a version of; the named queries join on it.
    @Column(name = "file_id")
    private String fileId;

    // Matched by both findByCommitId and findByGitCommitId, so one commit can yield a row for each
    // file it recorded.
    @Column(name = "commit_id")
    private String commitId;

    // The revision string of the version; exposed as StringVersion.
    @Column(name = "version")
    private String version;

    @Column(name = "status")
    private String status;

    @Column(name = "ref_filename")
    private String refFilename;

    @Column(name = "ref_version")
    private String refVersion;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFileId() {
        return this.fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public String getCommitId() {
        return this.commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }

    // With annotations on the fields, the queries refer to the field name version, not to this
    // accessor; renaming the field would break findByVersionAndRepositoryId.
    public String getStringVersion() {
        return this.version;
    }

    public void setStringVersion(String version) {
        this.version = version;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRefFilename() {
        return this.refFilename;
    }

    public void setRefFilename(String refFilename) {
        this.refFilename = refFilename;
    }

    public String getRefVersion() {
        return this.refVersion;
    }

    public void setRefVersion(String refVersion) {
        this.refVersion = refVersion;
    }
}
