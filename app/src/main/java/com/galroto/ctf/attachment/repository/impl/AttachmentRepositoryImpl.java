/*
 * Implements the attachment repository by running the named queries declared on the Attachment
 * entity through the entity manager that BaseRepositoryImpl supplies, and by building and
 * persisting new rows in create. Every lookup binds objectId, and the transaction lookup also
 * binds the whole id set to an IN list. Because the class is Dependent-scoped, each injection
 * point receives its own instance.
 */
package com.galroto.ctf.attachment.repository.impl;

import com.galroto.ctf.attachment.model.Attachment;
import com.galroto.ctf.attachment.repository.AttachmentRepository;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class AttachmentRepositoryImpl extends BaseRepositoryImpl<Attachment> implements
		AttachmentRepository {

	public AttachmentRepositoryImpl() {
		super(Attachment.class);
	}

	@Override
	public Attachment create(ObjectKey objectKey, StoredFileKey attachedFile, String userId, String transactionId) {
		Attachment attachment = new Attachment();
		attachment.setObjectId(objectKey.getGuid());
		attachment.setTransactionId(transactionId);
		attachment.setFileId(attachedFile.getGuid());

		Date now = getCurrentDate();
		attachment.setDateCreated(now);
		attachment.setDateLastModified(now);
		attachment.setDeleted(false);
		attachment.setVersion(100);
		attachment.setCreatedBy(userId);
		attachment.setLastModified(userId);
		super.create(attachment);
		return attachment;
	}

	@Override
	public Collection<Attachment> findObjectAttachments(String objectId) {
		TypedQuery<Attachment> query =
				getEntityManager().createNamedQuery
				("Attachment.findObjectAttachments", Attachment.class);
		query.setParameter("objectId", objectId);
		return query.getResultList();
	}

	@Override
	public int findAttachmentCount(String objectId) {
		Query query = getEntityManager().
				createNamedQuery("Attachment.findAttachmentCount");
		query.setParameter("objectId", objectId);
		// COUNT comes back as a Long. Narrowing it through Number.intValue keeps only the low 32
		// bits, so a count above Integer.MAX_VALUE would wrap.
		return ((Number) query.getSingleResult()).intValue();
	}

	@Override
	public List<AttachmentData> findAttachments(String objectId, Set<String> txnIds) {
		Query query = getEntityManager().
				createNamedQuery("Attachment.findAttachmentsForGivenTxnIds");
		query.setParameter("txnIds", txnIds);
		query.setParameter("objectId", objectId);
		return query.getResultList();
	}

	@Override
	public List<AttachmentData> findAttachments(String objectId, boolean includeDeleted) {
		String namedQuery = "Attachment.findAllAttachments";
		// When includeDeleted is true, findAllAttachments stays selected; when it is false,
		// findAttachments is swapped in, which adds the deleted = false filter. Unlike the
		// transaction lookup, this goes through the base class's createNamedQueryWithCache.
		if(!includeDeleted) {
			namedQuery = "Attachment.findAttachments";
		}
		return this.createNamedQueryWithCache(namedQuery).
				setParameter("objectId", objectId).getResultList();
	}
}
