/*
 * JPA entity for the sfcomment table: one comment text on an object, tied to a transaction id, a
 * creation timestamp and the creating user's id. Its one named query joins comments to JPAUser
 * rows by that user id and builds CommentData objects directly, without loading Comment entities.
 */
package com.galroto.ctf.comment.model;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;
import javax.validation.constraints.NotNull;

/**
 * A comment on an object, made in a transaction.
 */
@Entity
@Table(name = "sfcomment")
@NamedQueries({
        // Returns only comments on :objectId whose transaction id is in :txnIds, newest first; the
        // inner join drops any comment whose createdById has no JPAUser row, and CommentData needs
        // a constructor taking these seven values in this order.
        @NamedQuery(name = "Comment.findCommentsByArtifactIdAndTxnIds",
                query = "select new com.galroto.ctf.dataobject.comment.CommentData(" +
                        "       c.id, " +
                        "       c.objectId, " +
                        "       c.transactionId, " +
                        "       c.description, " +
                        "       c.dateCreated, " +
                        "       u.username, " +
                        "       u.fullName) " +
                        " from  JPAUser u, " +
                        "       Comment c " +
                        " where c.transactionId in (:txnIds) " +
                        "       and c.createdById = u.id " +
                        "       and c.objectId = :objectId " +
                        " order by c.dateCreated desc") })
public class Comment implements Serializable {
    private static final long serialVersionUID = 1L;

    // The id is assigned by the creator before persisting.
    @Id
    @NotNull
    @Column(name = "id")
    private String id;

    // Matched against :objectId by the named query.
    @Column(name = "object_id")
    private String objectId;

    @Column(name = "description")
    private String description;

    // Matched against the :txnIds collection by the named query.
    @Column(name = "transaction_id")
    private String transactionId;

    // TIMESTAMP keeps the time of day, so the query's descending sort orders comments made on the
    // same day.
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "date_created")
    private Date dateCreated;

    // Joined to JPAUser.id by the named query to supply the author's username and full name.
    @Column(name = "created_by_id")
    private String createdById;

    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return this.objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTransactionId() {
        return this.transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getCreatedById() {
        return this.createdById;
    }

    public void setCreatedById(String createdById) {
        this.createdById = createdById;
    }
}
