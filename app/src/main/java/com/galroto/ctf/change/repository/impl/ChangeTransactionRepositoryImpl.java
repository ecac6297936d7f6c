/*
 * Creates, queries, closes and deletes ChangeTransaction rows. create sets every audit field
 * itself, uses one timestamp for both dates, and leaves the id to the sequence generator.
 * closeTransaction only validates the final status and writes it into the given object. delete
 * first removes each PendingChange of the transaction through the injected
 * PendingChangeRepository, then deletes the transaction itself.
 */
package com.galroto.ctf.change.repository.impl;

import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.change.model.PendingChange;
import com.galroto.ctf.change.repository.ChangeTransactionRepository;
import com.galroto.ctf.change.repository.PendingChangeRepository;
import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Collection;
import java.util.Date;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;
import javax.persistence.TypedQuery;

@Dependent
public class ChangeTransactionRepositoryImpl 
	extends BaseRepositoryImpl<ChangeTransaction> 
	implements ChangeTransactionRepository{

	/**
	 * Used only by delete, to reach the transaction's child rows.
	 */
	@Inject PendingChangeRepository changeRepository;
	
	public ChangeTransactionRepositoryImpl() {
		super(ChangeTransaction.class);
	}

	@Override
	public ChangeTransaction create(String targetId, String createdByUserId, String transactionId) {
		
		ChangeTransaction changeTrx = new ChangeTransaction();
		// New transactions start at version 100.
		changeTrx.setVersion(100);
		changeTrx.setTargetId(targetId);
		// "P" = pending
		changeTrx.setStatus("P");
		changeTrx.setDeleted(false);
		changeTrx.setPendingTrxId(transactionId);

		// One Date serves both fields, so a fresh transaction has dateCreated equal to
		// dateLastModified.
		Date createdOn = getCurrentDate();
		
		changeTrx.setDateCreated(createdOn);
		changeTrx.setDateLastModified(createdOn);
		
		changeTrx.setCreatedBy(createdByUserId);
		changeTrx.setLastModifiedBy(createdByUserId);
		
		// Persisting assigns the sequence-generated id, which callers then pass to
		// PendingChangeRepository.create.
		super.create(changeTrx);
		
		return changeTrx;
	}

	@Override
	public Collection<ChangeTransaction> findByTarget(String targetId) {
		
		TypedQuery<ChangeTransaction> query = 
			getEntityManager()
				.createNamedQuery("ChangeTransaction.findByTarget", ChangeTransaction.class);
		
		query.setParameter("targetId", targetId);
		
		// Returns an empty list, not null, when the target has no transactions.
		return query.getResultList();
	}

	@Override
	public Collection<ChangeTransaction> findByTargetAndStatus(String targetId, String status) {
		
		TypedQuery<ChangeTransaction> query = 
				getEntityManager()
					.createNamedQuery("ChangeTransaction.findByTargetAndStatus", ChangeTransaction.class);
			
			query.setParameter("targetId", targetId);
			query.setParameter("status", status);
			
			return query.getResultList();
	}


	@Override
	public void closeTransaction(ChangeTransaction changeTransaction, String status, String transactionId) throws ChangeApprovalException {
		
		// only "A" (approved) and "R" (rejected) may close a transaction
		if(!("A".equals(status)) 
			&& !("R".equals(status))) {

			throw new ChangeApprovalException(
				"A change transaction was being closed with an invalid state: ",
				status);
		}
		
		// Only the passed object changes here, and no persistence call is made. Version,
		// last-modified date and user are left as they were.
		changeTransaction.setClosingTrxId(transactionId);
		changeTransaction.setStatus(status);

	}


	@Override
	public void delete(UserDO user, CTFObject entity) {
		
		// Children are fetched by the transaction's id and deleted before the parent, so no
		// pending_change row still references it when the base delete runs.
		Collection<PendingChange> changes = 
			changeRepository.findByTransaction(entity.getId());
		
		for (PendingChange change : changes ){
			changeRepository.delete(user, change);
		}
		
		super.delete(user, entity);

	}

}
