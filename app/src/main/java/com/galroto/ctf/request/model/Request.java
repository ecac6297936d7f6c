/*
 * JPA entity mapped to the request table, holding a request's type, status, version, audit dates
 * and user ids, and a soft-delete flag. Its named values are stored apart and link back through
 * the id. The audit fields can be reached under two names, one pair from its own columns and one
 * pair from CTFObject, and both pairs read and write the same fields.
 */
package com.galroto.ctf.request.model;

import com.galroto.ctf.common.CTFObject;
import com.jalvinex.sf.server.types.RequestType;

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
 * A request waiting for approval. Its data is kept as RequestNamedValues rows.
 */
@Entity
@Table(name = "request")
@NamedQueries({
        // Binds both requestType and requestStatus, skips rows whose deleted flag is true, and
        // returns the oldest by dateCreated first.
        @NamedQuery(name = "Request.findByTypeAndStatus", query = "SELECT r FROM Request r WHERE r.requestType = :requestType AND r.requestStatus = :requestStatus AND r.deleted = FALSE ORDER BY r.dateCreated") })
public class Request extends CTFObject implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is generated from request_key_seq when the row is first persisted, after the prefix of
    // getPrefix.
    @Id
    @NotNull
    @GenericGenerator(name = "REQUEST_SEQ", strategy = "com.galroto.ctf.idgeneration.StringSequenceGenerator", parameters = @Parameter(name = "sequence", value = "request_key_seq"))
    @GeneratedValue(generator = "REQUEST_SEQ")
    @Column(name = "id")
    private String id;

    // The type string of the kind of object requested, e.g. of users for account requests.
    @Column(name = "request_type")
    private String requestType;

    // e.g. "Pending"
    @Column(name = "request_status")
    private String requestStatus;

    // Read and written only through the CTFObject overrides below; no @Version annotation is shown
    // on it.
    @Column(name = "version")
    private int version;

    // TIMESTAMP keeps the time of day as well as the date, which makes dateCreated precise enough
    // to serve as the sort key of findByTypeAndStatus.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_last_modified")
    private Date dateLastModified;

    // Also read and written by getCreatedBy and setCreatedBy, so both accessor pairs change this
    // one field.
    @Column(name = "created_by_id")
    private String createdById;

    // Shared in the same way with getLastModifiedBy and setLastModifiedBy.
    @Column(name = "last_modified_by_id")
    private String lastModifiedById;

    // Soft-delete flag: a true value hides the row from findByTypeAndStatus without removing it.
    @Column(name = "is_deleted")
    private boolean deleted;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getRequestType() {
        return this.requestType;
    }

    public void setRequestType(String requestType) {
        this.requestType = requestType;
    }

    public String getRequestStatus() {
        return this.requestStatus;
    }

    public void setRequestStatus(String requestStatus) {
        this.requestStatus = requestStatus;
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

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }

    public String getLastModifiedById() {
        return this.lastModifiedById;
    }

    public void setLastModifiedById(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    @Override
    public boolean getDeleted() {
        return this.deleted;
    }

    @Override
    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }

    // The audit columns are exposed under the names CTFObject uses.
    @Override
    public String getCreatedBy() {
        return this.createdById;
    }

    // Not marked @Override, unlike setLastModifiedBy, but it writes the same createdById field as
    // setCreatedById.
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }

    @Override
    public String getLastModifiedBy() {
        return this.lastModifiedById;
    }

    @Override
    public void setLastModifiedBy(String lastModifiedById) {
        this.lastModifiedById = lastModifiedById;
    }

    public String getPrefix() {
        // Ignores this instance's fields and returns the prefix of RequestType.getType(), so every
        // Request yields the same value.
        return RequestType.getType().getPrefix();
    }
}
