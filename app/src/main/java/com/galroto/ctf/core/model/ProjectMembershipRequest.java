/*
 * Maps one row of the projectmembershiprequest table to an entity that holds a request's project
 * id, type, status, request and response comments and audit fields. Two named queries select open
 * requests by requesting user, and one of them also filters by project. Apart from those queries,
 * the class has only plain getters and setters, several of which override the superclass
 * accessors, and getPrefix, which returns a constant.
 */
package com.galroto.ctf.core.model;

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
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.GenericGenerator;
import org.hibernate.annotations.Parameter;

/**
 * A request of a user to join or leave a project. Only requests in the status "pending" are open.
 */
@Entity
@Table(name = "projectmembershiprequest")
@NamedQueries({
        // Both queries match only when status is stored as exactly the lowercase word pending and
        // deleted is false, so a request with any other status string, or one marked with
        // setDeleted(true), drops out of both results; the projectId and userId parameters are
        // compared with the project and createdBy columns, which hold plain id strings rather than
        // entity references.
        @NamedQuery(name = "ProjectMembershipRequest.findPendingByUserAndProject", query = "SELECT r FROM ProjectMembershipRequest r WHERE r.project = :projectId AND r.createdBy = :userId AND r.status = 'pending' AND r.deleted = FALSE"),
        @NamedQuery(name = "ProjectMembershipRequest.findPendingByUser", query = "SELECT r FROM ProjectMembershipRequest r WHERE r.createdBy = :userId AND r.status = 'pending' AND r.deleted = FALSE") })
public class ProjectMembershipRequest extends CTFObject implements Serializable {
    // Fixed at 1, so the serialized form keeps the same stream identity when fields are added or
    // removed.
    private static final long serialVersionUID = 1L;

    // The id is generated from projectmembershiprequest_key_seq when the row is first persisted, after
    // the prefix of getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "PROJECTMEMBERSHIPREQUEST_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "projectmembershiprequest_key_seq"))
    @GeneratedValue(generator = "PROJECTMEMBERSHIPREQUEST_SEQ")
    @Column(name = "id")
    private String id;

    // The id of the project.
    @Column(name = "project_id")
    private String project;

    // "add" or "remove"
    @Column(name = "type")
    private String type;

    // "pending", "approved" or "denied"
    @Column(name = "status")
    private String status;

    // Kept in its own column apart from responseComment, so setting the reply leaves the
    // requester's text untouched.
    @Column(name = "request_comment")
    private String requestComment;

    @Column(name = "response_comment")
    private String responseComment;

    // A plain mapped column without @Version, so JPA neither increments nor checks it; the value
    // changes only through setVersion.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps both the date and the time of day; nothing in this class fills in either
    // date, so each changes only through its setter.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    // Holds the requesting user's id; both named queries match their userId parameter against this
    // column.
    @Column(name = "created_by_id")
    private String createdBy;

    @Column(name = "last_modified_by_id")
    private String lastModifiedBy;

    // Soft-delete flag: setting it to true keeps the row but hides it from both named queries.
    @Column(name = "is_deleted")
    private boolean deleted;

    // Returns null for a new instance until the generator assigns an id on first persist, unless
    // setId was called first.
    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getProject() {
        return this.project;
    }

    public void setProject(String project) {
        this.project = project;
    }

    public String getType() {
        return this.type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getStatus() {
        return this.status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public String getRequestComment() {
        return this.requestComment;
    }

    public void setRequestComment(String requestComment) {
        this.requestComment = requestComment;
    }

    public String getResponseComment() {
        return this.responseComment;
    }

    public void setResponseComment(String responseComment) {
        this.responseComment = responseComment;
    }

    @Override
    public int getVersion() {
        return this.version;
    }

    @Override
    public void setVersion(int version) {
        this.version = version;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    @Override
    public Date getDateLastModified() {
        return this.dateLastModified;
    }

    @Override
    public void setDateLastModified(Date dateLastModified) {
        this.dateLastModified = dateLastModified;
    }

    @Override
    public String getCreatedBy() {
        return this.createdBy;
    }

    public void setCreatedBy(String createdBy) {
        this.createdBy = createdBy;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedBy;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedBy) {
        this.lastModifiedBy = lastModifiedBy;
    }

    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // Does not depend on instance state, so every request returns the same value.
    public String getPrefix() {
        return "pmrq";
    }
}
