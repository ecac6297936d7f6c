/*
 * Data access for change transactions: creating one in pending state, looking up by target and
 * optionally status, and closing one with a final status and closing transaction id.
 */
package com.galroto.ctf.change.repository;

import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.common.exceptions.ChangeApprovalException;
import com.galroto.ctf.common.repository.BaseRepository;

import java.util.Collection;

public interface ChangeTransactionRepository extends BaseRepository<ChangeTransaction> {

	ChangeTransaction create(String targetId, String createdBy, String pendingTransactionId);

	Collection<ChangeTransaction> findByTarget(String targetId);

	Collection<ChangeTransaction> findByTargetAndStatus(String targetId, String status);

	/**
	 * The implementation throws ChangeApprovalException unless status is "A" or "R".
	 */
	void closeTransaction(
		ChangeTransaction changeTransaction,
		String status,
		String closingTransactionId) throws ChangeApprovalException;

}
