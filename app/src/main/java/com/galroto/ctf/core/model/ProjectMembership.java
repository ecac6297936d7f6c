/*
 * Maps a row of projectmembership pairing a project id with a member id, both stored as plain
 * strings rather than relations. The named query looks up rows for one exact pair, and an empty
 * result means no row holds that pair.
 */
package com.galroto.ctf.core.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * Entity that represents a user-project membership.
 */
@Entity
@Table(name = "projectmembership")
@NamedQuery(name = ProjectMembership.BY_PROJECT_MEMBER, query = "SELECT e FROM ProjectMembership e WHERE e.project = :projectId AND e.member = :memberId")
@SuppressWarnings("serial")
public class ProjectMembership implements Serializable {
    /**
     * Both :projectId and :memberId must be bound. The query returns every row with exactly that
     * pair, so a duplicated pair yields more than one result.
     */
    public static final String BY_PROJECT_MEMBER = "ProjectMembership.findByProjectMember";
    private static final long serialVersionUID = -4960569188023890762L;

    /**
     * Primary key
     */
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    /**
     * Id of the project
     */
    @Column(name = "project_id")
    private String project;

    /**
     * id of the member of the project
     */
    @Column(name = "member_id")
    private String member;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProject() {
        return project;
    }

    public void setProject(String projectId) {
        this.project = projectId;
    }

    public String getMember() {
        return member;
    }

    public void setMember(String memberId) {
        this.member = memberId;
    }
}
