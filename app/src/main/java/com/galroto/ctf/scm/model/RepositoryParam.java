/*
 * Maps rows of repository_param, each a key and value tied to a repository by repositoryId. The
 * one named query loads every parameter of a repository; nothing in this mapping keeps keys unique
 * within a repository.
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
 * A parameter (key and value) of an SCM repository.
 */
@Entity
@Table(name = "repository_param")
@NamedQueries({
        // Returns all parameters of the repository in no set order, and an empty list when it has
        // none.
        @NamedQuery(name = "RepositoryParam.findByRepositoryId", query = "SELECT rp FROM RepositoryParam rp WHERE rp.repositoryId = :repositoryId") })
public class RepositoryParam implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Compared for equality with the repositoryId parameter of findByRepositoryId.
    @Column(name = "repository_id")
    private String repositoryId;

    @Column(name = "key")
    private String key;

    @Column(name = "value")
    private String value;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getKey() {
        return this.key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
