/*
 * Maps one audit_entry row: an audited operation on an object, grouped by transaction id and
 * stamped with its creator and creation time. Three named queries page through an object's history
 * by transaction, and all three apply the same filters. One lists distinct transaction ids newest
 * first, one counts them, and one loads the entries of chosen transactions joined to their user.
 * The CTFObject version, modification and deletion members are fixed stubs, so entries carry no
 * version or soft-delete state.
 */
package com.galroto.ctf.auditing.model;

import com.galroto.ctf.common.CTFObject;

import java.io.Serializable;
import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

/**
 * The three queries share one filter, which drops changeStatus 4 and 5 and the removeUser
 * operation. A change to that filter in one query must be repeated in the others, or page counts
 * and page contents will disagree. The first query selects distinct pairs of transaction id and
 * date, so a transaction whose entries have different dates yields several rows. The join to
 * JPAUser on createdById is an inner join, so entries with no matching user are left out of the
 * history.
 */
@SuppressWarnings("serial")
@Entity
@Table(name = "audit_entry")
@NamedQueries(value = {
    @NamedQuery(
        name = "AuditEntry.findAuditEntryTxnIds",
        query = " select distinct ae.transactionId, "
                + "          ae.dateCreated "
                + " from AuditEntry ae"
                + " where ae.objectId= :objectId"
                + " and ae.changeStatus != 4 "
                + " and ae.changeStatus != 5 "
                + " and ae.operation != 'removeUser' "
                + " order by ae.dateCreated desc "
    ),
    @NamedQuery(
        name = "AuditEntry.findAuditEntriesByTxnIds",
        query = " select new com.galroto.ctf.dataobject.auditing.AuditHistoryData("
                + "             ae.objectId,"
                + "             ae.transactionId,"
                + "             u.username,"
                + "             u.fullName,"
                + "             ae.id,"
                + "             ae.operation,"
                + "             ae.dateCreated,"
                + "             ae.changeStatus"
                + "           ) "
                + " from JPAUser u,"
                + "      AuditEntry ae "
                + " where ae.createdById = u.id "
                + " and ae.transactionId in (:txnIds)"
                + " and ae.objectId = :objectId"
                + " and ae.changeStatus <> 4"
                + " and ae.changeStatus <> 5"
                + " and ae.operation != 'removeUser'"
                + " order by ae.dateCreated desc"
    ),
    @NamedQuery(
        name = "AuditEntry.findAuditEntryTxnCount",
        query = " select count(distinct ae.transactionId) "
                + " from AuditEntry ae"
                + " where ae.objectId= :objectId"
                + " and ae.changeStatus != 4 "
                + " and ae.changeStatus != 5 "
                + " and ae.operation != 'removeUser' "
    )
})
public class AuditEntry extends CTFObject implements Serializable {
    private static final long serialVersionUID = 5618426740744924153L;

    // The id is not generated here; callers assign it before persisting.
    @Id
    @NotNull
    @Column(name = "id", nullable = false)
    private String id;

    @Column(name = "object_id")
    private String objectId;

    @Column(name = "operation")
    private String operation;

    // Holds the numeric value of an AuditChangeStatus, as set by AuditEntryRepositoryImpl.create,
    // and the queries compare it with raw numbers.
    @Column(name = "change_status")
    private int changeStatus;

    @Column(name = "date_created")
    private Date dateCreated;

    @Column(name = "transaction_id")
    private String transactionId;

    @Column(name = "created_by_id")
    private String createdById;

    @Override
    public String getId() {
        return this.id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getObjectId() {
        return objectId;
    }

    public void setObjectId(String objectId) {
        this.objectId = objectId;
    }

    public String getOperation() {
        return operation;
    }

    public void setOperation(String operation) {
        this.operation = operation;
    }

    public int getChangeStatus() {
        return changeStatus;
    }

    public void setChangeStatus(int changeStatus) {
        this.changeStatus = changeStatus;
    }

    @Override
    public Date getDateCreated() {
        return this.dateCreated;
    }

    public void setDateCreated(Date dateCreated) {
        this.dateCreated = dateCreated;
    }

    public String getTransactionId() {
        return transactionId;
    }

    public void setTransactionId(String transactionId) {
        this.transactionId = transactionId;
    }

    @Override
    public String getCreatedBy() {
        return this.createdById;
    }

    // Writes createdById, the column the history query joins to the user's id.
    public void setCreatedBy(String createdById) {
        this.createdById = createdById;
    }

    // Version is always 0 and the setters below do nothing, so audit entries are never versioned,
    // modified or soft-deleted through CTFObject.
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

    @Override
    public Date getDateLastModified() {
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

    public String getPrefix() {
        return null;
    }
}
