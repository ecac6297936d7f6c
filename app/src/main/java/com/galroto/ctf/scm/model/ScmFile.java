/*
 * JPA entity for table scm_file that records one filename of one repository under a generated
 * string id. Its named query looks a file up by repository id and filename together. It keeps no
 * version, audit or deleted columns, so the CTFObject members for them return fixed values and
 * their setters ignore their arguments.
 */
package com.galroto.ctf.scm.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A file of an SCM repository, by name. Its versions are kept as FileVersion rows.
 */
@Entity
@Table(name = "scm_file")
@NamedQueries({
        // Both parameters must be bound, because the query matches only rows where the repository
        // id and the filename are both equal. The same filename in another repository is therefore
        // not returned.
        @NamedQuery(name = "ScmFile.findByFilename", query = "SELECT f FROM ScmFile f WHERE f.repositoryId = :repositoryId AND f.filename = :filename") })
public class ScmFile extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from scm_file_key_seq when the row is first persisted, after the prefix of
    // getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "SCMFILE_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "scm_file_key_seq"))
    @GeneratedValue(generator = "SCMFILE_SEQ")
    @Column(name = "id")
    private String id;

    @Column(name = "filename")
    private String filename;

    // The repository is held as a plain id string rather than a mapped relation, so the query
    // compares ids directly.
    @Column(name = "repository_id")
    private String repositoryId;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFilename() {
        return this.filename;
    }

    public void setFilename(String filename) {
        this.filename = filename;
    }

    public String getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    // getVersion always returns 0, because setVersion stores nothing.
    @Override
    public int getVersion() {
        return 0;
    }

    @Override
    public void setVersion(int version) {
    }

    @Override
    public void setDateLastModified(Date modified) {
    }

    @Override
    public void setLastModifiedBy(String userId) {
    }

    // The audit getters return null and getDeleted returns false, since no columns back them.
    @Override
    public Date getDateCreated() {
        return null;
    }

    @Override
    public Date getDateLastModified() {
        return null;
    }

    @Override
    public String getCreatedBy() {
        return null;
    }

    @Override
    public String getLastModifiedBy() {
        return null;
    }

    @Override
    public boolean getDeleted() {
        return false;
    }

    @Override
    public void setDeleted(boolean isDeleted) {
    }

    // The prefix is a constant for every instance and is not stored in a column.
    public String getPrefix() {
        return "scmf";
    }
}
