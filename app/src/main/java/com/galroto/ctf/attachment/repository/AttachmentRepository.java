/*
 * Declares attachment data access on top of the generic BaseRepository. It covers creating a row
 * for an object and a stored file, fetching raw entities, counting non-deleted attachments, and
 * two findAttachments overloads that return joined AttachmentData views, one selected by
 * transaction ids and one by whether deleted rows are wanted.
 */
package com.galroto.ctf.attachment.repository;

import com.galroto.ctf.attachment.model.Attachment;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface AttachmentRepository extends BaseRepository<Attachment> {
	public Attachment create(ObjectKey objectKey, StoredFileKey attachedFile, String userId, String transactionId);

	public Collection<Attachment> findObjectAttachments(String objectId);

	public int findAttachmentCount(String objectId);

	public List<AttachmentData> findAttachments(String objectId, Set<String> txnIds);

	public List<AttachmentData> findAttachments(String objectId, boolean includeDeleted);
}
