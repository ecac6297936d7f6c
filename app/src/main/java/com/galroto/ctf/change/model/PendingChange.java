/*
 * One changed property inside a ChangeTransaction: the property name and its new value as
 * serialized bytes. It links many-to-one to its transaction through column transaction_id. The
 * three named queries filter on the joined transaction's targetId and status. So finding a
 * target's changes needs no column of its own here, only the transaction it belongs to.
 */
package com.galroto.ctf.change.model;

import java.io.Serializable;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.NamedQueries;
import javax.persistence.NamedQuery;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

@NamedQueries({
	@NamedQuery(name = "Change.findByTransaction",
		query = "SELECT c FROM PendingChange c WHERE c.changeTransaction.id = :transactionId"),
	@NamedQuery(name = "Change.findByTarget",
		query = "SELECT c FROM PendingChange c WHERE c.changeTransaction.targetId = :targetId AND c.changeTransaction.status = :status"),
	@NamedQuery(name = "Change.findByTargetPropertyAndStatus",
		query = "SELECT c FROM PendingChange c WHERE c.changeTransaction.targetId = :targetId AND c.propertyName = :fieldName AND c.changeTransaction.status =  :status")
})
@Entity
@Table(name="pending_change")
public class PendingChange implements Serializable{

	private static final long serialVersionUID = 1L;
	
	// Has no generator, so the caller must assign it before persisting.
	// PendingChangeRepositoryImpl.create sets a GUID.
	@Id
	@NotNull
	@Column(name = "id")
	private String id;
	
	@Column(name = "property_name")
	private String propertyName;
	
	// Bytes produced by ObjectMarshalingUtil.marshalObject in the repository's create. Readers
	// must unmarshal them to get the original value back.
	@Column(name = "property_value")
	private byte[] propertyValue;
	
	// Many changes may share one transaction. The named queries walk this link to reach targetId
	// and status.
	@ManyToOne
	@JoinColumn(name = "transaction_id", referencedColumnName = "id")
	private ChangeTransaction changeTransaction;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public ChangeTransaction getChangeTransaction() {
		return changeTransaction;
	}

	public void setChangeTransaction(ChangeTransaction changeTransaction) {
		this.changeTransaction = changeTransaction;
	}

	public String getPropertyName() {
		return propertyName;
	}

	public void setPropertyName(String propertyName) {
		this.propertyName = propertyName;
	}

	public byte[] getPropertyValue() {
		return propertyValue;
	}

	public void setPropertyValue(byte[] propertyValue) {
		this.propertyValue = propertyValue;
	}

}
