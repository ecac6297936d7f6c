/*
 * Provides create, read and delete of stored-file records on top of StoredFileRepository,
 * returning StoredFileDO copies rather than entities. Lookups by stored-file key or raw-file key
 * both treat a record flagged as deleted as missing and throw NoSuchObjectException. Deletion
 * hands the repository the current user from AuthenticationService along with the entity.
 */
package com.galroto.ctf.filestorage.ejb.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.filestorage.model.StoredFile;
import com.galroto.ctf.filestorage.repository.StoredFileRepository;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.StoredFileKey;

import java.security.InvalidParameterException;

import javax.ejb.EJB;
import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 * Basic CRUD on file storage functions
 */
@Dependent
public class FileStorageHelperBean {
	@Inject
	private StoredFileRepository storedFileRepository;
    
	@EJB
	private AuthenticationService authService;

	private static final String DEFAULT_MIME_TYPE = "application/octet-stream";
    
    
	/**
	 * Null raw key or file name raises the unchecked java.security.InvalidParameterException, and
	 * a null MIME type becomes application/octet-stream. The repository throws
	 * ObjectAlreadyExistsException when a record for the same raw file id is found. The new entity
	 * is converted to a DO before returning.
	 */
	public StoredFileDO createStoredFile(GuidKey rawFileKey, String fileName, String mimeType, long fileSize) throws ObjectAlreadyExistsException
    {
        if(rawFileKey == null)
           throw new InvalidParameterException("Raw file key cannot be null");

        if(fileName == null)
           throw new InvalidParameterException("File Name cannot be null");

        if(mimeType == null)
           mimeType = DEFAULT_MIME_TYPE;

        StoredFile sf = storedFileRepository.create(rawFileKey, fileName, mimeType, fileSize);
        return  (getStoredFileData(sf));
    }
    
    /**
     * Deletes the corresponding stored file object
     * @param storedFileKey
     * @throws NoSuchObjectException
     */
    public void deleteFile(StoredFileKey storedFileKey) throws NoSuchObjectException
    {
        // Goes through getStoredFile, so deleting a record already flagged deleted raises
        // NoSuchObjectException instead of reaching the repository.
        StoredFile sf = getStoredFile(storedFileKey);
        UserDO user = authService.getCurrentUser();
        storedFileRepository.delete(user, sf);
    }
    
    /**
     * Gets the stored file DO
     * @param storedFileKey
     * @return
     * @throws NoSuchObjectException
     */
    public StoredFileDO getStoredFileData(StoredFileKey storedFileKey)
			throws NoSuchObjectException {

        StoredFile storedFile = getStoredFile(storedFileKey);
        
        return (getStoredFileData(storedFile));
    }
    
    /**
     * Builds a new DO field by field, wrapping the entity's string ids in StoredFileKey and
     * GuidKey. The deleted flag is copied as well, although callers here only reach this with live
     * records or a freshly created one.
     */
    private StoredFileDO getStoredFileData(StoredFile storedFile) {
    	
    	StoredFileDO storedFileData = new StoredFileDO();
		storedFileData.setId(new StoredFileKey(storedFile.getId()));
		storedFileData.setRawFileId(new GuidKey(storedFile.getRawFileId()));
		storedFileData.setFileName(storedFile.getFileName());
		storedFileData.setMimeType(storedFile.getMimeType());
		storedFileData.setFileSize(storedFile.getFileSize());
		storedFileData.setDeleted(storedFile.getDeleted());
		
		return storedFileData;
	}
    
    /**
     * Gets the stored file key from corresponding raw file key
     * @param rawFileKey
     * @return
     * @throws NoSuchObjectException
     */
    public StoredFileKey getStoredFileKey(GuidKey rawFileKey) throws NoSuchObjectException {
        // findByRawFileId throws NoSuchObjectException when no row matches; a matching row flagged
        // deleted is reported the same way, using the raw guid as the message.
        StoredFile sf = storedFileRepository.findByRawFileId(rawFileKey.getGuid());
        if(sf.getDeleted())
            throw new NoSuchObjectException(rawFileKey.getGuid());
        return (new StoredFileKey(sf.getId()));
    }
    
    
    /**
     * Gets the stored file for key
     * @param storageKey
     * @return
     * @throws NoSuchObjectException
     */
    private StoredFile getStoredFile(StoredFileKey storageKey) throws NoSuchObjectException {
        
        // The entity is looked up by the key's guid, and a deleted record is rejected just as in
        // getStoredFileKey.
        StoredFile sf = storedFileRepository.findById(storageKey.getGuid());
        if(sf.getDeleted())
            throw new NoSuchObjectException(storageKey.getGuid());

        return (sf);
    }
}
