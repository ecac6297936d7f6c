/*
 * Declares attachment operations on an object: creating attachments from stored files or their
 * keys, singly or as arrays, deleting one or all, counting, listing, fetching one attachment's
 * data, checking a size rule for files of an object type, and finding attachments by transaction
 * ids. Each method ends in a UserSessionKey varargs, so a call may pass one key or none.
 */
package com.galroto.ctf.attachment.service;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.List;
import java.util.Set;

/**
 * Local business interface of the AttachmentServiceImpl session bean.
 */
public interface AttachmentService {

    String status(ServiceMetaData serviceInfo);

    /**
     * Overloaded with the StoredFileKey[] form below, so a call passing a bare null as the second
     * argument does not compile without a cast that picks one.
     */
    AttachmentDO[] createAttachments(ObjectKey objectKey, StoredFileDO[] storedFileDOs, UserSessionKey... sessionKey);

    AttachmentDO createAttachment(ObjectKey objectKey, StoredFileKey storedFileKey, UserSessionKey... sessionKey);

    AttachmentDO[] createAttachments(ObjectKey objectKey, StoredFileKey[] storedFileKeys, UserSessionKey... sessionKey);

    AttachmentDO createAttachment(ObjectKey objectKey, StoredFileDO storedFileDO, UserSessionKey... sessionKey);

    void deleteAttachment(AttachmentKey attachmentId, UserSessionKey... sessionKey);

    int getAttachmentCount(ObjectKey objectKey, UserSessionKey... sessionkey);

    List<AttachmentData> listAttachments(ObjectKey entityKey, boolean includeDeleted, UserSessionKey... sessionkey);

    /**
     * A bare null entity argument is ambiguous between this Path form and the String form below
     * and needs a cast to compile.
     */
    AttachmentDO getAttachmentData(Path entityPath, AttachmentKey attachmentKey, UserSessionKey... sessionkey)
            throws NoSuchObjectException;

    AttachmentDO getAttachmentData(String entityKey, AttachmentKey attachmentKey, UserSessionKey... sessionkey)
            throws NoSuchObjectException;

    void deleteAllAttachments(ObjectKey objectKey, UserSessionKey... key);

    boolean checkAttachSizeRule(StoredFileDO[] attachmentFiles, String objectType, UserSessionKey... session);

    /**
     * txnIds is a Set, so each transaction id is passed at most once.
     */
    List<AttachmentData> findAttachments(String objectId, Set<String> txnIds, UserSessionKey... sessionkey);
}
