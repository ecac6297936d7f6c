/*
 * Persistent record of one batch of pending changes against a target object, stored in table
 * change_trx. Its two named JPQL queries select by target id alone, or by target id and status.
 * The string id comes from a database sequence through a custom Hibernate generator, so it stays
 * null until the entity is persisted. The audit fields back the CTFObject overrides.
 * ChangeTransactionRepositoryImpl fills them in create and moves status from "P" to "A" or "R" in
 * closeTransaction.
 */
package com.galroto.ctf.change.model;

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

@NamedQueries({
	@NamedQuery(name = "ChangeTransaction.findByTarget",
		query = "SELECT ct FROM ChangeTransaction ct WHERE ct.targetId = :targetId"),
	@NamedQuery(name = "ChangeTransaction.findByTargetAndStatus",
		query = "SELECT ct FROM ChangeTransaction ct WHERE ct.targetId = :targetId AND ct.status = :status")
})
@Entity
@Table(name="change_trx")
public class ChangeTransaction extends CTFObject implements Serializable{

	private static final long serialVersionUID = 1L;

	// create() in the repository never sets this. The CHANGETRX_SEQ generator fills it from
	// sequence change_trx_key_seq when the entity is persisted.
	@Id
	@NotNull
    @GenericGenerator(name="CHANGETRX_SEQ", strategy="com.galroto.ctf.idgeneration.StringSequenceGenerator",
    	parameters = {@Parameter(name="sequence", value="change_trx_key_seq")})
	@GeneratedValue(generator="CHANGETRX_SEQ")
	private String id;

	@Column(name = "target_id")
	private String targetId;

	// Single-letter state code. The repository writes "P" on creation, and closeTransaction
	// accepts only "A" or "R".
	@Column(name = "status")
	private String status;

	// Holds the transaction id passed to the repository's create, which records the id that opened
	// this batch.
	@Column(name = "pending_trx_id")
	private String pendingTrxId;

	// Stays null until closeTransaction stores the id of the transaction that approved or rejected
	// the batch.
	@Column(name = "closing_trx_id")
	private String closingTrxId;

	// The repository's create starts this at 100, not 0.
	@Column(name = "version")
	private int version;

	@Column(name = "date_created")
	private Date dateCreated;
	
	@Column(name = "date_last_modified")
	private Date dateLastModified;
	
	@Column(name = "created_by_id")
	private String createdById;
	
	@Column(name = "last_modified_by_id")
	private String lastModifiedById;
	
	@Column(name = "is_deleted")
	private boolean isDeleted;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getTargetId() {
		return targetId;
	}

	public void setTargetId(String targetId) {
		this.targetId = targetId;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getPendingTrxId() {
		return pendingTrxId;
	}

	public void setPendingTrxId(String pendingTrxId) {
		this.pendingTrxId = pendingTrxId;
	}

	public String getClosingTrxId() {
		return closingTrxId;
	}

	public void setClosingTrxId(String closingTrxId) {
		this.closingTrxId = closingTrxId;
	}

	@Override
	public int getVersion() {
		return version;
	}

	@Override
	public void setVersion(int version) {
		this.version = version;
	}

	@Override
	public Date getDateCreated() {
		return dateCreated;
	}

	public void setDateCreated(Date dateCreated) {
		this.dateCreated = dateCreated;
	}

	@Override
	public Date getDateLastModified() {
		return dateLastModified;
	}

	@Override
	public void setDateLastModified(Date dateLastModified) {
		this.dateLastModified = dateLastModified;
	}

	// Returns the createdById column. The accessor name drops the "Id" that the field and
	// metamodel attribute keep.
	@Override
	public String getCreatedBy() {
		return createdById;
	}

	public void setCreatedBy(String createdById) {
		this.createdById = createdById;
	}

	@Override
	public String getLastModifiedBy() {
		return lastModifiedById;
	}

	@Override
	public void setLastModifiedBy(String lastModifiedById) {
		this.lastModifiedById = lastModifiedById;
	}

	@Override
	public boolean getDeleted() {
		return isDeleted;
	}

	@Override
	public void setDeleted(boolean isDeleted) {
		this.isDeleted = isDeleted;
	}

	// Constant prefix for this type. It is not mapped to any column.
	public String getPrefix() {
		return "pcht";
	}

}
