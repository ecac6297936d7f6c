package com.galroto.ctf.attachment.ejb.impl;

import com.galroto.ctf.applicationregistry.service.ApplicationRegistryService;
import com.galroto.ctf.attachment.model.Attachment;
import com.galroto.ctf.attachment.repository.AttachmentRepository;
import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.services.user.UserService;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.jalvinex.sf.server.common.util.NewServiceLookupUtil;
import com.jalvinex.sf.server.services.application.ApplicationManagerIF;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.DiscussionApplication;
import com.jalvinex.sf.server.types.DocManApplication;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.ObjectType;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Dependent scope: each injection point gets its own instance.
 */
@Dependent
public class AttachmentHelperBean {

	private static final Logger smLogger = Logger.getLogger(AttachmentHelperBean.class);

    // The name of the bind variable representing an object id
    private static final String OBJECT_ID_BIND_VARIABLE = "objectId";
	
	@Inject
	private AttachmentRepository attachmentRepository;
	
	@EJB
	private CoreService coreService;
	
	@EJB
	private AuthenticationService authenticationService;
	
	@EJB
	private ApplicationRegistryService appRegService;
	
	@EJB
	private FileStorageService fileStorageService;
		
	@Inject
	private ConfigurationHelperBean configurationHelperBean;
	
	@EJB
	private AuthenticationService authService;
	
	/**
	 * Creates new attachments for the specified object.
	 *
	 * @param objectId     the id of the object
	 * @param storedFiles  the list of stored files
	 * @return the list of attachments created
	 */	
	public AttachmentDO[] createAttachments(ObjectKey objectId, StoredFileDO[] storedFiles) {
		// Results keep the input order. An empty input gives an empty array. If one file fails,
		// the loop stops and the exception propagates.
		ArrayList attachments = new ArrayList();
		for (int i = 0; i < storedFiles.length; i++) {
			AttachmentDO attachment = createAttachment(objectId, storedFiles[i]);
			attachments.add(attachment);
		}
		return (AttachmentDO[]) attachments.toArray(new AttachmentDO[0]);
	}

	/**
	 * Creates a new attachment for the specified object.
	 *
	 * @param objectId    the id of the object
	 * @param storedFile  the stored file
	 * @return the attachment's data
	 */
	public AttachmentDO createAttachment(ObjectKey objectId, StoredFileDO storedFile) {
		try {
			// A new stored file is created from the given file's raw id, name, MIME type and size.
			// The attachment then points at this new stored file's id, not at storedFile's own id.
			StoredFileDO storedFileData = fileStorageService.createStoredFile(
					storedFile.getRawFileId(), storedFile.getFileName(), storedFile.getMimeType(),
					storedFile.getFileSize(), new UserSessionKey[0]);
			StoredFileKey storedFileKey = storedFileData.getId();
			// The attachment records the creating user's id and the current transaction guid.
			Attachment attachment = attachmentRepository.create(objectId, storedFileKey, 
					authenticationService.getCreatedByUserPOJO().getId(), coreService.getTransactionKey()
					.getGuid());
			return getAttachmentData(attachment);
		} catch (ObjectAlreadyExistsException e) {
			throw new SfSystemException(e);
		}
	}

	/**
	 * Creates new attachments for the specified object.
	 *
	 * @param objectId        the id of the object
	 * @param storedFileKeys  the list of stored file keys
	 * @return the list of attachments created
	 */
	public AttachmentDO[] createAttachments(ObjectKey objectId, StoredFileKey[] storedFileKeys) {
		ArrayList attachments = new ArrayList();
		for (int i = 0; i < storedFileKeys.length; i++) {
			AttachmentDO attachment = createAttachment(objectId, storedFileKeys[i]);
			attachments.add(attachment);
		}
		return (AttachmentDO[]) attachments.toArray(new AttachmentDO[0]);
	}

	/**
	 * Creates a new attachment for the specified object.
	 *
	 * @param objectId      the id of the object
	 * @param storedFileKey the stored file key
	 * @return the attachment's data
	 */
	public AttachmentDO createAttachment(ObjectKey objectId, StoredFileKey storedFileKey) {
		// Unlike the StoredFileDO variant, this uses the given key directly and creates no new
		// stored file.
		Attachment attachment = attachmentRepository.create(objectId, storedFileKey, 
				authenticationService.getCreatedByUserPOJO().getId(), 
				coreService.getTransactionKey().getGuid());
		return getAttachmentData(attachment);
	}

	/**
	 * Returns the number of attachments for the specified object.
	 *
	 * @param objectId  the id of the object
	 * @return the number of attachment for the specified object
	 */
	public int getAttachmentCount(ObjectKey objectId) {
		return attachmentRepository.findAttachmentCount(objectId.getGuid());
	}

	/**
	 * Returns the attachments of the specified object.
	 *
	 * @param objectId  the id of the object
	 * @param includeDeleted  true to include deleted attachments; false otherwise
	 * @return the attachments of the specified object
	 */
	public List<AttachmentData> listAttachments(ObjectKey objectId, boolean includeDeleted) {
		return attachmentRepository.findAttachments(objectId.getGuid(), includeDeleted);
	}

	/**
	 * Returns the attachment's data.
	 *
	 * @param path  the path to the object
	 * @param attachmentId the id of the attachment
	 * @return the attachment's data
	 * @throws NoSuchObjectException if the specified attachment or object does not exist 
	 */
	public AttachmentDO getAttachmentData(Path path, AttachmentKey attachmentId) throws NoSuchObjectException {
		ObjectKey objectId = coreService.getObjectKey(path, new UserSessionKey[0]);
		Attachment attachment = attachmentRepository.findById(attachmentId.getGuid());
		// A deleted attachment is reported as missing, using the attachment guid.
		if (attachment.getDeleted()) {
			throw new NoSuchObjectException(attachmentId.getGuid());
		}
		// The attachment exists but belongs to another object, so it is reported as missing, using
		// the path.
		if (!attachment.getObjectId().equals(objectId.getGuid())) {
			throw new NoSuchObjectException(path.toString());
		}
		return getAttachmentData(attachment);
	}
	
	/**
	 * Returns the attachment's data.
	 *
	 * @param objectId the id of the object
	 * @param attachmentId the id of the attachment
	 * @return the attachment's data
	 * @throws NoSuchObjectException if the specified attachment or object does not exist 
	 */
	@SuppressWarnings("unchecked")
	public AttachmentDO getAttachmentData(String objectId, AttachmentKey attachmentId) throws NoSuchObjectException {
		Attachment attachment = attachmentRepository.findById(attachmentId.getGuid());
		if (attachment.getDeleted()) {
			throw new NoSuchObjectException(attachmentId.getGuid());
		}
		// An empty objectId skips the ownership check, so any attachment that is not deleted is
		// returned.
		if (!StringUtil.isEmpty(objectId) && !attachment.getObjectId().equals(objectId)) {
			throw new NoSuchObjectException(objectId);
		}
		return getAttachmentData(attachment);
	}

	/**
	 * Returns the attachment data for the attachment POJO.
	 *
	 * @param attachment  the pojo
	 * @return  attachment info
	 */
	private AttachmentDO getAttachmentData(Attachment attachment) {
		AttachmentDO attachmentData = new AttachmentDO();
		attachmentData.setId(new AttachmentKey(attachment.getId()));
		// The owning object's key is resolved from its guid through the application registry.
		attachmentData.setObjectId(appRegService.getObjectKey(attachment.getObjectId()));
		StoredFileKey storedFileKey = new StoredFileKey(attachment.getFileId());
		StoredFileDO storedFileData;
		try {
			// An attachment whose stored file is gone is treated as a system error, not as a
			// missing attachment.
			storedFileData = fileStorageService.getStoredFileData(storedFileKey, new UserSessionKey[0]);
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
		UserService userService = NewServiceLookupUtil.getInstance().getNewUserService();
		attachmentData.setStoredFileId(storedFileData.getId());
		attachmentData.setRawFileId(storedFileData.getRawFileId());
		attachmentData.setFileName(storedFileData.getFileName());
		attachmentData.setFileSize(storedFileData.getFileSize());
		attachmentData.setMimeType(storedFileData.getMimeType());
		attachmentData.setDateCreated(attachment.getDateCreated());
		try {
			attachmentData.setCreatedBy(userService.getUsername(attachment.getCreatedBy(),
					new String[0]));
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
        // The deleted flag comes from the stored file, not from the attachment record.
        attachmentData.setDeleted(storedFileData.getDeleted());
		return attachmentData;
	}

	/**
	 * Deletes an attachment.
	 *
	 * @param attachmentId  the id of the attachment
	 */
	@SuppressWarnings("unchecked")
	public void deleteAttachment(AttachmentKey attachmentId) {
		try {
			Attachment attachment = attachmentRepository.findById(attachmentId.getGuid());
			// The data is built before the record is deleted, while the stored file can still be
			// read. It is marked deleted so the owning application sees it as removed.
			AttachmentDO attachmentDO = getAttachmentData(attachment);
			attachmentDO.setDeleted(true);
			ObjectType objectType = attachmentDO.getObjectId().getObjectType();
			ApplicationManagerIF appMgr = appRegService.getApplicationManager(
					objectType.getApplicationName());
			// The owning application is told about the deletion before the repository record is
			// deleted.
			appMgr.deleteApplicationObjectAttachment(attachmentDO);
			UserDO user = authService.getCurrentUser();
			attachmentRepository.delete(user, attachment);
		
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		} 
	}
	
	/**
	 * Deletes all attachments of an object.
	 *
	 * @param objectId  the object for which to delete the attachments
	 */
	@SuppressWarnings("unchecked")
	public void deleteAllAttachments(ObjectKey objectId) {
		try {
			Collection attachments = attachmentRepository.findObjectAttachments(objectId.getGuid());
			UserDO user = authService.getCurrentUser();
			Iterator iterator = attachments.iterator();
			while (iterator.hasNext()) {
				Attachment attachment = (Attachment)iterator.next();
				// Attachments that are already deleted are skipped. For the rest, the stored file
				// is deleted before the attachment record. Owning applications are not notified
				// here.
				if (!attachment.getDeleted()) {
					fileStorageService.deleteFile(new StoredFileKey(attachment.getFileId()), 
						new UserSessionKey[0]);
					attachmentRepository.delete(user, attachment);
				}
			}
		} catch (NoSuchObjectException e) {
			throw new SfSystemException(e);
		}
	}
	
    /**
     * Checks whether the total size of the files, in MB, exceeds the configured
     * maximum for the discussion or document application.
     *
     * @param attachmentFiles  the files to check
     * @param applicationName  the name of the application
     * @return true if the configured maximum is exceeded; false otherwise
     */
    public boolean checkAttachSizeRule(StoredFileDO[] attachmentFiles,
			String applicationName) {
		ConfigurationDO configurationDO = configurationHelperBean.getConfiguration();
    	boolean attachExceeded = false;
    	long fileSize = 0;
    	
    	// A null array never exceeds a limit, so the method returns false.
    	if (attachmentFiles != null) {
    		for (int i = 0; i < attachmentFiles.length; i++) {
    			StoredFileDO storedFile = attachmentFiles[i];
    			fileSize = fileSize + storedFile.getFileSize();
    		}
    	
    		// Bytes per MB (1024 * 1024). Example: files totalling 5,242,880 bytes give 5.0 MB.
    		// With a limit of 5 this is not exceeded, because the test is strictly greater;
    		// 5,242,881 bytes would exceed it.
    		double denom = 1048576.0;
    		double fileSizeInMB = 0.0;
    	
    		// A configured limit of 0 means no limit for discussions.
    		if (applicationName.equals(DiscussionApplication.getName()) &&
    				configurationDO.getDiscussionMaxAttachmentSize() != 0) {
    			fileSizeInMB = fileSize / denom;
    			if (fileSizeInMB > configurationDO.getDiscussionMaxAttachmentSize()) {
    				attachExceeded = true;
    			}
    		}
    		// A limit of 0 means no limit for documents. Any other application name never exceeds.
    		if (applicationName.equals(DocManApplication.getName()) &&
    				configurationDO.getDocumentMaxFileUploadSize() != 0) {
    			fileSizeInMB = fileSize / denom;
    			if (fileSizeInMB > configurationDO.getDocumentMaxFileUploadSize()) {
    				attachExceeded = true;
    			}
    		}
    	}
		return attachExceeded;
	}
	
	public List<AttachmentData> findAttachments(String objectId, Set<String> txnIds) {
		return attachmentRepository.findAttachments(objectId, txnIds);
	}

}
