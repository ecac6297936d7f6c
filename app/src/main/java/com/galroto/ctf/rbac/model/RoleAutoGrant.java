/*
 * JPA entity for one row of the role_auto_grant table, pairing a role id with a project id as
 * plain strings. Two named queries read these rows by name: one by role and project together, one
 * by project alone.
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
 * A role of a project that is granted automatically.
 */
@Entity
@Table(name = "role_auto_grant")
@NamedQueries({
        // Both :roleId and :projectId must be bound. A null :roleId matches no row, because an
        // equality test against NULL is not true in JPQL, so rows whose role is empty can only be
        // reached through findByProject.
        @NamedQuery(name = "RoleAutoGrant.findByRoleProject", query = "SELECT rag FROM RoleAutoGrant rag WHERE rag.roleId = :roleId AND rag.projectId = :projectId"),
        @NamedQuery(name = "RoleAutoGrant.findByProject", query = "SELECT rag FROM RoleAutoGrant rag WHERE rag.projectId = :projectId") })
public class RoleAutoGrant implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Null when no role is granted.
    @Column(name = "role_id")
    private String roleId;

    @Column(name = "project_id")
    private String projectId;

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

    public String getProjectId() {
        return this.projectId;
    }

    public void setProjectId(String projectId) {
        this.projectId = projectId;
    }
}
