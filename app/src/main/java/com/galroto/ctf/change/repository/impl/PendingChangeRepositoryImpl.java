/*
 * Stores and looks up the PendingChange rows of a ChangeTransaction. create gives each change a
 * GUID from TfKeyGenerator and serializes the new value to bytes with ObjectMarshalingUtil before
 * persisting, so any value type can share the one byte[] column. The three finders run named JPQL
 * queries that filter by transaction id, or by the owning transaction's target and status,
 * optionally narrowed to one property name. Each finder returns every match as a list.
 */
package com.galroto.ctf.change.repository.impl;

import com.galroto.ctf.base.MethodNotImplementedException;
import com.galroto.ctf.base.util.ObjectMarshalingUtil;
import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.change.model.PendingChange;
import com.galroto.ctf.change.repository.PendingChangeRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ChangeKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class PendingChangeRepositoryImpl
	extends BaseRepositoryImpl<PendingChange>
	implements PendingChangeRepository {

	public PendingChangeRepositoryImpl() {
		super(PendingChange.class);
	}

	@Override
	public PendingChange create(ChangeTransaction changeTransaction, String propertyName, Object propertyValue) {

		PendingChange pendingChange = new PendingChange();
		
		// The id is generated here because PendingChange has no database generator.
		pendingChange.setId(
			TfKeyGenerator.generateOldWay(ChangeKey.class).getGuid());
		
		pendingChange.setPropertyName(propertyName);
		// The transaction should already be persisted: the row stores its id in transaction_id.
		pendingChange.setChangeTransaction(changeTransaction);

		// The value is serialized here, so readers get bytes back and must unmarshal them.
		byte[] rawBytes = ObjectMarshalingUtil.marshalObject(propertyValue);
		pendingChange.setPropertyValue(rawBytes);
		
		super.create(pendingChange);
		
		return pendingChange;
	}

	@Override
	public Collection<PendingChange> findByTransaction(String transactionId) {
		
		TypedQuery<PendingChange> query =
			getEntityManager()
				.createNamedQuery("Change.findByTransaction", PendingChange.class);
	
		// Matches on the joined transaction's id, so the result is all changes of that one
		// transaction, or an empty list.
		query.setParameter("transactionId", transactionId);
		
		return query.getResultList();

	}

	@Override
	public Collection<PendingChange> findByTarget(String targetId, String status) {
		
		TypedQuery<PendingChange> query =
			getEntityManager()
				.createNamedQuery("Change.findByTarget", PendingChange.class);

		// The status belongs to the owning transaction, not the change. For example, target "x"
		// with status "P" returns the changes of every pending transaction on "x".
		query.setParameter("targetId", targetId);
		query.setParameter("status", status);
		
		return query.getResultList();

	}

	@Override
	public Collection<PendingChange> findByTargetPropertyAndStatus(String targetId, String fieldName, String status) {
		
		TypedQuery<PendingChange> query =
			getEntityManager()
				.createNamedQuery("Change.findByTargetPropertyAndStatus", PendingChange.class);

		query.setParameter("targetId", targetId);
		// fieldName binds to propertyName. Results can hold several rows if more than one
		// transaction with that status changed the same property.
		query.setParameter("fieldName", fieldName);
		query.setParameter("status", status);
		
		return query.getResultList();
	}

	@Override
	public void remove(PendingChange change) {
		throw new MethodNotImplementedException("Need to implement removing pending change.");
	}

	@Override
	public void delete(UserDO user, PendingChange entity) {
		throw new MethodNotImplementedException("Need to implement removing pending change.");

	}

}
