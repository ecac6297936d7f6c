/*
 * JPA entity for one row of the role_path table, holding string ids for a role and a repository
 * plus a type string and a value string. Three named queries select rows by role and repository,
 * by role only, or by repository only. Only id carries @NotNull, so the other four columns may be
 * saved as null.
 */
package com.galroto.ctf.rbac.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * A path within an SCM repository that a role grants access to.
 */
@Entity
@Table(name = "role_path")
@NamedQueries({
        // These queries refer to the fields roleId and repositoryId, not to the column names, so
        // renaming either field also means editing this query text.
        @NamedQuery(name = "RolePath.findByRoleAndRepository", query = "SELECT rp FROM RolePath rp WHERE rp.roleId = :roleId AND rp.repositoryId = :repositoryId"),
        @NamedQuery(name = "RolePath.findByRole", query = "SELECT rp FROM RolePath rp WHERE rp.roleId = :roleId"),
        @NamedQuery(name = "RolePath.findByRepositoryId", query = "SELECT rp FROM RolePath rp WHERE rp.repositoryId = :repositoryId") })
public class RolePath implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    @Column(name = "role_id")
    private String roleId;

    @Column(name = "repository_id")
    private String repositoryId;

    // type and value are stored as free strings, and nothing in this mapping restricts their
    // content or length.
    @Column(name = "type")
    private String type;

    @Column(name = "value")
    private String value;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRoleId() {
        return this.roleId;
    }

    public void setRoleId(String roleId) {
        this.roleId = roleId;
    }

    public String getRepositoryId() {
        return this.repositoryId;
    }

    public void setRepositoryId(String repositoryId) {
        this.repositoryId = repositoryId;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getValue() {
        return this.value;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
