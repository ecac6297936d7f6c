/*
 * Data access for the individual property changes inside a transaction. Lookups go by transaction
 * id, or by the owning transaction's target, status and optionally property name.
 */
package com.galroto.ctf.change.repository;

import com.galroto.ctf.change.model.ChangeTransaction;
import com.galroto.ctf.change.model.PendingChange;
import com.galroto.ctf.common.repository.BaseRepository;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Collection;

public interface PendingChangeRepository extends BaseRepository<PendingChange> {

	/**
	 * propertyValue may be any object. The implementation marshals it to bytes before storing.
	 */
	PendingChange create(ChangeTransaction changeTransaction, String propertyName, Object propertyValue);

	Collection<PendingChange> findByTransaction(String transactionId);

	Collection<PendingChange> findByTarget(String targetId, String status);

	Collection<PendingChange> findByTargetPropertyAndStatus(String targetId, String fieldName, String status);

	void delete(UserDO user, PendingChange change);

}
