/*
 * Connects multipart REST uploads and downloads to raw file storage and to a per-user registry of
 * FileObject handles kept by fileStorageService. Uploads take parts from the "file" form field,
 * reject prohibited extensions, and write the bytes to temporary or permanent storage; temporary
 * uploads and the handles made for FRS files and documents are registered under the caller's
 * username and addressed by the handle id. Downloads and reads look the handle up again, resolve
 * its object id to an item path, check the handle's view operation, and apply the document lock
 * rule. Chunked uploads go through startFileUpload, repeated write calls and endFileUpload;
 * storeFile then copies the temporary file to permanent storage and unregisters the handle, and it
 * accepts only a handle whose status is 2. The attachment methods map the container key type to a
 * view or edit operation before touching attachments.
 */
package com.galroto.ctf.rest.filestorage;

import com.galroto.ctf.access.service.AccessControlService;
import com.galroto.ctf.attachment.service.AttachmentService;
import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.base.text.StringUtil;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.PermissionDeniedException;
import com.galroto.ctf.core.service.CoreService;
import com.galroto.ctf.dataobject.attachment.AttachmentData;
import com.galroto.ctf.document.service.DocumentService;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.galroto.ctf.frs.service.FrsService;
import com.galroto.ctf.rest.exceptions.InvalidInputException;
import com.galroto.ctf.statistics.service.StatisticsService;
import com.jalvinex.sf.common.access.rbac.Operation;
import com.jalvinex.sf.common.configuration.AppConfiguration;
import com.jalvinex.sf.common.filestorage.ClientSideFileStorageFactory;
import com.jalvinex.sf.common.filestorage.FileObject;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MimeTypesUtil;
import com.jalvinex.sf.server.services.attachment.AttachmentDO;
import com.jalvinex.sf.server.services.docman.DocumentDO;
import com.jalvinex.sf.server.services.docman.DocumentReviewDO;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.services.frs.FrsFileDO;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.ArtifactKey;
import com.jalvinex.sf.server.types.ArtifactType;
import com.jalvinex.sf.server.types.AttachmentKey;
import com.jalvinex.sf.server.types.DocumentReviewKey;
import com.jalvinex.sf.server.types.DocumentType;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.FrsFileType;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ItemKey;
import com.jalvinex.sf.server.types.ItemPath;
import com.jalvinex.sf.server.types.ItemType;
import com.jalvinex.sf.server.types.ObjectKey;
import com.jalvinex.sf.server.types.Path;
import com.jalvinex.sf.server.types.PostKey;
import com.jalvinex.sf.server.types.PostType;
import com.jalvinex.sf.server.types.ReleaseKey;
import com.jalvinex.sf.server.types.UserSessionKey;
import com.jalvinex.sf.server.types.WikiPageKey;
import com.jalvinex.sf.server.types.WikiPageType;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.activation.DataHandler;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.jboss.resteasy.plugins.providers.multipart.InputPart;
import org.jboss.resteasy.plugins.providers.multipart.MultipartFormDataInput;

/**
 * Holds only the injected services; every storage call gets its RawFileStorage from
 * ClientSideFileStorageFactory using the session key passed to that call.
 */
public class FileStorageUtil {
    private FileStorageService fileStorageService;
    private FrsService frsService;
    private DocumentService documentService;
    private StatisticsService statisticsService;
    private AttachmentService attachmentService;
    private AccessControlService accessControlService;
    private CoreService coreService;
    /**
     * May be null; each use checks for null and for debug being enabled, and only then logs, at
     * error level.
     */
    private Logger smLogger;

    /**
     * Stores the collaborators as given, with no null checks; smLogger is the only one the methods
     * guard against null.
     */
    public FileStorageUtil(FileStorageService fileStorageService,
                           FrsService frsService,
                           DocumentService documentService,
                           StatisticsService statisticsService,
                           AttachmentService attachmentService,
                           AccessControlService accessControlService,
                           CoreService coreService,
                           Logger smLogger) {
        this.fileStorageService = fileStorageService;
        this.frsService = frsService;
        this.documentService = documentService;
        this.statisticsService = statisticsService;
        this.attachmentService = attachmentService;
        this.accessControlService = accessControlService;
        this.coreService = coreService;
        this.smLogger = smLogger;
    }

    /**
     * Uses only the first part under the "file" field. A Content-Type header is required, while a
     * file name is optional: when it is absent or empty the extension check is skipped. The part
     * is stored as temporary, so the result is the id of the registered FileObject wrapped in a
     * GuidKey, not the raw storage key.
     */
    public GuidKey uploadFile (MultipartFormDataInput input,
                               UserDO userDO,
                               UserSessionKey sessionKey) {
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> inputParts = uploadForm.get("file");
        InputPart file = null;

        // The loop breaks on its first pass, so only the first part counts; an empty list leaves
        // file null and leads to the missing-file error below.
        if (inputParts != null) {
            for (InputPart inputPart : inputParts) {
                file = inputPart;
                break;
            }
        }

        if(file == null) {
            throw new InvalidInputException("file", "Form data is missing file");
        }

        String contentType = getContentType(file);

        if(contentType == null) {
            throw new InvalidInputException("Content-Type", "File is missing content type");
        }

        String fn = getFileName(file);

        // With the prohibited list "exe,bat", a part named "setup.exe" is rejected here before
        // anything is stored.
        if (!StringUtil.isEmpty(fn) && !checkValidFiletoUpload(fn)) {
            throw new InvalidInputException("filename", "Restricted file to upload: " + fn);
        }

        return uploadFile(file, userDO, sessionKey, true);
    }

    /**
     * Works in two phases: every part is validated first, so one bad part means nothing gets
     * stored; then each part is stored permanently and described by a StoredFileDO. The results
     * come back in the order the parts appeared in the form.
     */
    public StoredFileDO[] uploadAttachmentFiles (MultipartFormDataInput input,
                                                 UserDO userDO,
                                                 UserSessionKey sessionKey) throws SfApplicationException {
        List<StoredFileDO> storedFiles = new ArrayList<StoredFileDO>();
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> inputParts = uploadForm.get("file");
        Map<String, String> contentTypes = new HashMap<String, String>();
        // The LinkedHashMap keeps the form order for the storing loop and also detects repeated
        // names; contentTypes is keyed by the same file names.
        Map<String, InputPart> fileParts = new LinkedHashMap<String, InputPart>();

        if (inputParts == null) {
            throw new InvalidInputException("file", "Form data is missing file");
        }

        for (InputPart ip : inputParts) {
            String filename = getFileName(ip);

            if (StringUtil.isEmpty(filename)) {
                throw new InvalidInputException("Filename", "File name is required");
            }
            // Names are compared exactly, so "a.txt" and "A.txt" are accepted as different files.
            if (fileParts.containsKey(filename)) {
                throw new InvalidInputException("Filename", "Duplicate file name");
            }
            if (!checkValidFiletoUpload(filename)) {
                throw new InvalidInputException("Filename", "Restricted file to upload: " + filename);
            }

            String contentType = getContentType(ip);

            if (contentType == null) {
                throw new InvalidInputException("Content-Type", "File is missing content type");
            }

            fileParts.put(filename, ip);
            // When MimeTypesUtil maps the extension to a specific type, that type replaces the
            // part's header value; otherwise the header value is kept.
            contentTypes.put(filename, getMimeType(filename, contentType));
        }

        // Stays true until every file has been stored and measured, so any exception in the loop
        // makes the finally block delete the files already recorded in storedFiles.
        boolean deleteStoredFiles = true;

        try {
            for (Map.Entry<String, InputPart> entry : fileParts.entrySet()) {
                String filename = entry.getKey();
                InputPart ip = entry.getValue();
                GuidKey rawFileId = uploadFile(ip, userDO, sessionKey, false);
                StoredFileDO sfd = new StoredFileDO();

                sfd.setRawFileId(rawFileId);
                sfd.setFileName(filename);
                sfd.setMimeType(contentTypes.get(filename));
                sfd.setFileSize(getStoredFileSize(rawFileId, sessionKey));
                storedFiles.add(sfd);
            }

            deleteStoredFiles = false;
        } finally {
            if (deleteStoredFiles && !storedFiles.isEmpty()) {
                for (StoredFileDO sfd : storedFiles) {
                    try {
                        // temporary is false because these files were written with
                        // storeInputStream. The IOException is swallowed so the exception already
                        // in flight is the one that propagates.
                        deleteStoredFile(sfd.getRawFileId(), sessionKey, false);
                    } catch (IOException e) {
                        // nothing to do, already have a pending exception
                    }
                }
                storedFiles.clear();
            }
        }

        // execution never reaches this point if an exception is thrown
        return storedFiles.toArray(new StoredFileDO[0]);
    }

    /**
     * With temporary true the stream goes to temporary storage and is wrapped in a FileObject
     * registered under the user, and the FileObject id is returned; with temporary false the raw
     * permanent key is returned and nothing is registered. An IOException while storing becomes
     * SfSystemException, and the inner catch handles it first; an IOException from getBody or from
     * closing the stream becomes InvalidInputException.
     */
    private GuidKey uploadFile(InputPart filePart, UserDO userDO, UserSessionKey sessionKey, boolean temporary) {
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

        try (InputStream is = filePart.getBody(InputStream.class, null)) {
            GuidKey fileKey = null;

            try {
                fileKey = temporary
                    ? fileStorage.storeTempInputStream(is)
                    : fileStorage.storeInputStream(is);
            } catch (IOException e) {
                // Logs at error level, but only when debug logging is on.
                if (smLogger != null && smLogger.isDebugEnabled()) {
                    smLogger.error("IOException: ", e);
                }

                throw new SfSystemException(e);
            }

            if (temporary) {
                // Status 2 is the value storeFile checks for, so a single-shot temporary upload
                // can be passed to storeFile without startFileUpload or endFileUpload.
                FileObject fileObject = new FileObject(fileKey, 2);

                fileStorageService.putFileObject(userDO.getUsername(), fileObject.getId(), fileObject, sessionKey);
                return new GuidKey(fileObject.getId());
            }

            return fileKey;
        } catch (IOException e) {
            throw new InvalidInputException(null, "Invalid file format");
        }
    }

    /**
     * The temporary flag must match how the file was written, because temporary and permanent
     * files are deleted through different storage calls.
     */
    public void deleteStoredFile (GuidKey fileKey, UserSessionKey sessionKey, boolean temporary) throws IOException {
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

        if (temporary) {
            fileStorage.deleteTempFile(fileKey);
        } else {
            fileStorage.deleteStoredFile(fileKey);
        }
    }

    /**
     * The handle is looked up under the caller's username, so an id registered for another user is
     * not found. Access is checked with the operation stored in the handle before any bytes are
     * exposed. After that, an FRS file bumps its release's download count, and a document gets the
     * lock check and a download statistic.
     */
    public DataHandler downloadFile (String fileStorageId,
                                     UserDO userDO,
                                     UserSessionKey sessionKey) throws SfApplicationException {
        FileObject fileObject = (FileObject) fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

        // fileObject is null if the fileStorageId doesn't exist for the current user;
        // its object id is null if no object is associated with the fileStorageId.

        if (fileObject == null || fileObject.getObjectId() == null) {
            throw new NoSuchObjectException (fileStorageId);
        }

        ItemPath itemPath = null;

        try {
            // Logs and rethrows the same exception, so callers still see NoSuchObjectException.
            itemPath = getItemPath(fileObject.getObjectId(), sessionKey);
        } catch (NoSuchObjectException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("NoSuchObjectFault: ", e);
            }

            throw e;
        }

        // The operation comes from the handle, for example FrsFileType.CATEGORY_VIEW.VIEW for
        // handles made by getFrsFileId.
        accessControlService.checkPermission(userDO.getUsername(),
            itemPath.getProjectPath(),
            fileObject.getViewOperation(),
            itemPath, sessionKey);

        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

        try {
            // The DataHandler wraps a URL to the stored file; it is built before the lock check
            // and is simply discarded if that check throws.
            DataHandler dataHandler = new DataHandler(fileStorage.fetchStoredFile(fileObject.getFileKey()).toURL());
            ItemKey itemKey = coreService.getItemKey(itemPath, sessionKey);

            if (FrsFileType.getType().equals(itemKey.getObjectType())) {
                // The FRS file's parent folder key is cast to ReleaseKey. A
                // PermissionDeniedException from counting is ignored so the download still goes
                // ahead.
                FolderKey releaseKey = coreService.getFolderKey(itemPath.getFolderPath(), sessionKey);

                try {
                    frsService.incrementDownloadCount((ReleaseKey) releaseKey, sessionKey);
                } catch (PermissionDeniedException e) {}
            } else if (DocumentType.getType().equals(itemKey.getObjectType())) {
                try {
                    DocumentDO documentData = documentService.getDocumentData(itemPath, sessionKey);
                    // A download is blocked only when all four hold: the document is locked,
                    // download is restricted, the lock holder is someone else, and the user is not
                    // a super user. Then, if force unlock is allowed, the FORCE_UNLOCK permission
                    // decides; otherwise the download is refused. For example, a restricted
                    // document locked by another user with force unlock disabled throws here for a
                    // normal user.
                    if ((documentData.getLockedBy() != null)
                            && (documentData.getDownloadRestricted())
                            && (!documentData.getLockedBy().equals(userDO.getUsername()))
                            && (!userDO.getIsSuperUser())) {
                        if (documentData.getAllowForceUnlock()) {
                            accessControlService.checkPermission(userDO.getUsername(),
                                    itemPath.getProjectPath(),
                                    DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK,
                                    itemPath, sessionKey);
                        } else {
                            throw new PermissionDeniedException("You do not have permission to download a locked document.");
                        }
                    }
                } catch (PermissionDeniedException e) {
                    if (smLogger != null && smLogger.isDebugEnabled()) {
                        smLogger.error("PermissionDeniedException: ", e);
                    }

                    throw e;
                }
                // Counted only for documents, and only after the lock check passes.
                statisticsService.countDocumentDownload(itemPath.getProjectPath(), sessionKey);
            }

            return dataHandler;
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }
    

    /**
     * Skips the handle registry. The container id is resolved, view permission on the container is
     * checked, and then the raw file id must match an attachment of that container; otherwise
     * SfSystemException. Only after both checks is the file fetched from permanent storage.
     */
    public DataHandler downloadFileDirect (String containerId,
                                     String fileStorageId,
                                     UserDO userDO,
                                     UserSessionKey sessionKey) throws SfApplicationException {
        ObjectKey objKey = coreService.getObjectKey(containerId, sessionKey);

        checkPermissionForDownloadingAttachment(objKey, userDO, sessionKey);

        ItemKey itemKey = (ItemKey) objKey;
        List<AttachmentData> attachmentList  = attachmentService.listAttachments(itemKey, false, sessionKey);
        boolean rawFileIdBelongsToItemId = false;

        for (AttachmentData attachmentRow : attachmentList) {
            // Matches with equals on getRawFileId, and the first match stops the search.
            if (attachmentRow.getRawFileId().equals(fileStorageId)) {
                rawFileIdBelongsToItemId = true;
                break;
            }
        }

        if (!rawFileIdBelongsToItemId) {
            throw new SfSystemException("Raw file id : " + fileStorageId + " doesn't belong to container:  " + containerId);
        }

        try {
            DataHandler dataHandler = new DataHandler(fetchStoredFile(fileStorageId, sessionKey).toURL());
            
            return dataHandler;
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }
    
    /**
     * Loads the attachment by its key alone, then requires view permission on the object that owns
     * it before returning the data.
     */
    public AttachmentDO getAttachmentData (String attachmentId, 
                                            UserDO userDO,
                                            UserSessionKey sessionKey) throws SfApplicationException {
		AttachmentKey attKey = new AttachmentKey(attachmentId);
		String objectId = null;
		AttachmentDO attachmentData = attachmentService.getAttachmentData(objectId, attKey, sessionKey);
		ObjectKey objKey = attachmentData.getObjectId();
		
		checkPermissionForDownloadingAttachment(objKey, userDO, sessionKey);
		
		return attachmentData;        
    }
    
	/**
	 * Requires the same edit permission as creating an attachment on the owning object; the path
	 * returned by that check is not used here.
	 */
	public void deleteAttachmentData(String attachmentId, UserDO userDO, UserSessionKey sessionKey) throws SfApplicationException {
		AttachmentKey attKey = new AttachmentKey(attachmentId);
		String objectId = null;
		AttachmentDO attachmentData = attachmentService.getAttachmentData(objectId, attKey, sessionKey);
		ObjectKey objKey = attachmentData.getObjectId();
		
		checkPermissionForCreatingAttachment(objKey, userDO, sessionKey);
		attachmentService.deleteAttachment(attachmentData.getId(), sessionKey);
	}
	
	/**
	 * Reads permanent (not temporary) storage by raw id and does no access check of its own;
	 * downloadFileDirect calls it only after its container and ownership checks.
	 */
	public File fetchStoredFile(String fileStorageId, UserSessionKey sessionKey) throws SfApplicationException, IOException {
		RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
		return fileStorage.fetchStoredFile(new GuidKey(fileStorageId));
	}

	/**
	 * Picks the view operation from the key's runtime type: artifact, wiki page and post keys get
	 * their path from coreService, while a document review key is resolved through its review data
	 * and document version to the document's path. Any other key type, or any key left without a
	 * path, gives InvalidInputException, and the final check throws if access is denied.
	 */
	public void checkPermissionForDownloadingAttachment(ObjectKey objectKey,
			                                             UserDO userDO, 
                                                         UserSessionKey sessionKey) throws SfApplicationException {
		Operation operation = null;
		ItemPath itemPath = null;

		if (objectKey instanceof ArtifactKey) {
			operation = ArtifactType.CATEGORY_VIEW.VIEW;
		}
		else if (objectKey instanceof WikiPageKey) {
			operation = WikiPageType.CATEGORY_VIEW.VIEW;
		}  
		else if (objectKey instanceof PostKey) {
			operation = PostType.CATEGORY_VIEW.VIEW;
		}
		else if (objectKey instanceof DocumentReviewKey) {
			DocumentReviewKey drk = (DocumentReviewKey) objectKey;
			DocumentReviewDO drd = documentService.getDocumentReviewData(drk, sessionKey);
			DocumentDO dd = documentService.getDocumentData(drd.getDocumentVersionKey(), sessionKey);
			
			itemPath = dd.getPath();
			operation = DocumentType.CATEGORY_VIEW.VIEW;
		}

		if (operation == null) {
			throw new InvalidInputException("containerId", "Invalid id for attachment container object: " + objectKey.getGuid());
		}

		// For artifact, wiki page and post keys the path is looked up only when the key is also an
		// ItemKey; otherwise itemPath stays null and the next check rejects it.
		if (itemPath == null && objectKey instanceof ItemKey) {
			ItemKey itemKey = (ItemKey) objectKey;

			itemPath = coreService.getItemPath(itemKey, sessionKey);
		}
	
		if (itemPath == null) {
			throw new InvalidInputException("containerId", "Invalid id for attachment container object: " + objectKey.getGuid());
		}

		accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), operation, itemPath, sessionKey);

	}
	
	/**
	 * Same mapping as the download check but with EDIT operations. It returns the checked path so
	 * callers can reuse it.
	 */
	public Path checkPermissionForCreatingAttachment(ObjectKey objectKey, UserDO userDO, UserSessionKey sessionKey)
			throws SfApplicationException {
		Operation operation = null;
		ItemPath itemPath = null;

		if (objectKey instanceof ArtifactKey) {
			operation = ArtifactType.CATEGORY_EDIT.EDIT;
		} else if (objectKey instanceof WikiPageKey) {
			operation = WikiPageType.CATEGORY_EDIT.EDIT;
		} else if (objectKey instanceof PostKey) {
			operation = PostType.CATEGORY_EDIT.EDIT;
		} else if (objectKey instanceof DocumentReviewKey) {
			DocumentReviewKey drk = (DocumentReviewKey) objectKey;
			DocumentReviewDO drd = documentService.getDocumentReviewData(drk, sessionKey);
			DocumentDO dd = documentService.getDocumentData(drd.getDocumentVersionKey(), sessionKey);
			itemPath = dd.getPath();
			operation = DocumentType.CATEGORY_EDIT.EDIT;
		}

		if (operation == null) {
			throw new InvalidInputException("containerId",
					"Invalid id for attachment container object: " + objectKey.getGuid());
		}

		if (itemPath == null && objectKey instanceof ItemKey) {
			ItemKey itemKey = (ItemKey) objectKey;
			itemPath = coreService.getItemPath(itemKey, sessionKey);
		}

		if (itemPath == null) {
			throw new InvalidInputException("containerId",
					"Invalid id for attachment container object: " + objectKey.getGuid());
		}

		accessControlService.checkPermission(userDO.getUsername(), itemPath.getProjectPath(), operation, itemPath,
				sessionKey);

		return itemPath;
	}

    /**
     * Looks up the caller's handle and asks it for its size; an unknown id gives
     * NoSuchObjectException, and an I/O failure gives SfSystemException.
     */
    public Long getSize (String fileStorageId, UserDO userDO,
                        UserSessionKey sessionKey) throws SfApplicationException {
        FileObject fileObject = (FileObject)fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

        if (fileObject == null) {
			throw new NoSuchObjectException (fileStorageId);
        }

        try {
            Long size = fileObject.getSize(userDO.getUsername());
            
            return size;
        } catch (IOException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("IOException: ", e);
            }

            throw new SfSystemException(e);
        }
    }

    /**
     * Measures a permanent file by its raw key; a missing file becomes NoSuchObjectException
     * carrying the key's guid.
     */
    public long getStoredFileSize (GuidKey fileKey, UserSessionKey sessionKey) throws NoSuchObjectException {
        try {
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
            return fileStorage.getFileSize(fileKey);
        } catch (FileNotFoundException e) {
            throw new NoSuchObjectException(fileKey.getGuid());
        }
    }

    /**
     * Creates an empty temporary file and registers a status 1 handle for it. The returned id is
     * what the client passes to write, endFileUpload and storeFile.
     */
    public String startFileUpload (UserDO userDO,
                                UserSessionKey sessionKey) {
        RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
        GuidKey fileKey = null;

        try {
            fileKey = fileStorage.createTempFile();
        } catch (IOException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("IOException: ", e);
            }

            throw new SfSystemException(e);
        }

        FileObject fileObject = new FileObject(fileKey, 1);

        fileStorageService.putFileObject(userDO.getUsername(), fileObject.getId(), fileObject, sessionKey);

        return fileObject.getId();
    }

    /**
     * Delegates completion to FileObject.endUpload on the caller's own handle.
     */
    public void endFileUpload (String fileStorageId,
                              UserDO userDO,
                              UserSessionKey sessionKey) throws SfApplicationException {
        FileObject fileObject = (FileObject)fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

        if (fileObject == null) {
			throw new NoSuchObjectException (fileStorageId);
        }

        try {
            fileObject.endUpload();
        } catch (IOException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("IOException: ", e);
            }

            throw new SfSystemException(e);
        }
    }

    /**
     * Applies the same resolution, view check and document lock rule as downloadFile, without
     * counting downloads or statistics, then returns up to length bytes starting at offset.
     */
    public byte[] read (String fileStorageId,
                        long offset,
                        int length,
                        UserDO userDO,
                        UserSessionKey sessionKey) throws SfApplicationException {
        FileObject fileObject = (FileObject)fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

        if (fileObject == null) {
			throw new NoSuchObjectException (fileStorageId);
        }

        ItemPath itemPath = null;

        try {
            // The handle's object id is what gets resolved; an id that is not an item gives
            // NoSuchObjectException.
            itemPath = getItemPath(fileObject.getObjectId(), sessionKey);
        } catch (NoSuchObjectException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("NoSuchObjectFault: ", e);
            }

            throw e;
        }

        accessControlService.checkPermission(userDO.getUsername(),
            itemPath.getProjectPath(),
            fileObject.getViewOperation(),
            itemPath, sessionKey);

        ItemKey itemKey = coreService.getItemKey(itemPath, sessionKey);

        try {
            if (DocumentType.getType().equals(itemKey.getObjectType())) {
                DocumentDO documentData = documentService.getDocumentData(itemPath, sessionKey);
                if ((documentData.getLockedBy() != null)
                        && (documentData.getDownloadRestricted())
                        && (!documentData.getLockedBy().equals(userDO.getUsername()))
                        && (!userDO.getIsSuperUser())) {
                    if (documentData.getAllowForceUnlock()) {
                        accessControlService.checkPermission(userDO.getUsername(),
                                itemPath.getProjectPath(),
                                DocumentType.CATEGORY_ADMIN.FORCE_UNLOCK,
                                itemPath, sessionKey);
                    } else {
                        throw new PermissionDeniedException("You do not have permission to download a locked document.");
                    }
                }
            }
        } catch (PermissionDeniedException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("PermissionDeniedException: ", e);
            }

            throw e;
        }

        try {
            // The username is passed along to the handle, as in getSize and appendData.
            return fileObject.readData(userDO.getUsername(), offset, length);
        } catch (IOException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("IOException: ", e);
            }

            throw new SfSystemException(e);
        }
    }

    /**
     * Validates the first "file" part exactly as the public uploadFile does, then appends its
     * whole body to the caller's registered handle. Each call appends, so chunks must be sent in
     * order.
     */
    public void write (MultipartFormDataInput input,
                       String fileStorageId,
                       UserDO userDO,
                       UserSessionKey sessionKey) throws SfApplicationException {
        Map<String, List<InputPart>> uploadForm = input.getFormDataMap();
        List<InputPart> inputParts = uploadForm.get("file");
        InputPart file = null;

        if (inputParts != null) {
            for (InputPart inputPart : inputParts) {
                file = inputPart;
                break;
            }
        }

        if(file == null) {
            throw new InvalidInputException("file", "Form data is missing file");
        }

        String contentType = getContentType(file);

        if(contentType == null) {
            throw new InvalidInputException("Content-Type", "File is missing content type");
        }

        String fn = getFileName(file);

        if (!StringUtil.isEmpty(fn) && !checkValidFiletoUpload(fn)) {
            throw new InvalidInputException("filename", "Restricted file to upload: " + fn);
        }

        FileObject fileObject = (FileObject)fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

        if (fileObject == null) {
			throw new NoSuchObjectException (fileStorageId);
        }

        try (InputStream inputStream = file.getBody(InputStream.class, null)) {
            // The whole part is read into memory before appending, so memory use grows with the
            // chunk size.
            byte[] bytes = IOUtils.toByteArray(inputStream);

            fileObject.appendData(userDO.getUsername(), bytes);
        } catch (IOException e) {
            if (smLogger != null && smLogger.isDebugEnabled()) {
                smLogger.error("IOException: ", e);
            }

            throw new SfSystemException(e);
        }
    }

    public GuidKey storeFile (String fileStorageId,
                       UserDO userDO,
                       UserSessionKey sessionKey) throws SfApplicationException {
        GuidKey storedFileKey;

        // Locking on the interned id serializes storeFile calls for the same id in this JVM, so
        // two calls cannot both pass the status check and copy the file before the handle is
        // removed.
        synchronized (fileStorageId.intern()) {
            FileObject fileObject = (FileObject)fileStorageService.getFileObject (userDO.getUsername(), fileStorageId, sessionKey);

            if (fileObject == null || fileObject.getStatus() != 2) {
                throw new NoSuchObjectException (fileStorageId);
            }

            try {
                RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

                // Copies first, then deletes the temporary file, then unregisters the handle; if
                // the copy fails, nothing is deleted or removed.
                storedFileKey = fileStorage.copyTempFile(fileObject.getFileKey());
                fileStorage.deleteTempFile(fileObject.getFileKey());
                fileStorageService.removeFileObject(userDO.getUsername(), fileStorageId, sessionKey);
            } catch (IOException e) {
                throw new SfSystemException(e);
            }
        }

        return storedFileKey;
    }

    public GuidKey storeTextFile(String text, String encoding, UserSessionKey sessionKey) throws SfApplicationException {
        try {
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);

            // An empty encoding uses the storage's one-argument overload and its default encoding.
            return StringUtil.isEmpty(encoding) ? fileStorage.storeTextFile(text) : fileStorage.storeTextFile(text, encoding);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    public String getFileText(GuidKey fileKey, String encoding, UserSessionKey sessionKey) throws SfApplicationException {
        try {
            RawFileStorage fileStorage = ClientSideFileStorageFactory.getFileStorage(sessionKey);
            // An empty encoding falls back to "utf-8".
            String useEncoding = StringUtil.isEmpty(encoding) ? "utf-8" : encoding;
            return fileStorage.getFileText(fileKey, useEncoding);
        } catch (IOException e) {
            throw new SfSystemException(e);
        }
    }

    /**
     * Checks view permission on the FRS file, then registers a new status 3 handle for its content
     * key. The handle records the file id and the view operation, so downloadFile and read can
     * resolve it and check permission again later. Each call registers a new handle.
     */
    public String getFrsFileId (String frsFileId, UserDO userDO,
                            UserSessionKey sessionKey) throws SfApplicationException {
        ItemPath frsFilePath = getItemPath(frsFileId, FrsFileType.getType(), sessionKey);

        accessControlService.checkPermission(userDO.getUsername(),
            frsFilePath.getProjectPath(),
            FrsFileType.CATEGORY_VIEW.VIEW,
            frsFilePath, sessionKey);

        FrsFileDO frsFileData = frsService.getFrsFileData (frsFilePath, sessionKey);
        FileObject fileObject = new FileObject(frsFileData.getContentKey(), 3);

        fileObject.setObjectId(frsFileId);
        fileObject.setViewOperation(FrsFileType.CATEGORY_VIEW.VIEW);
        fileStorageService.putFileObject(userDO.getUsername(), fileObject.getId(), fileObject, sessionKey);

        return fileObject.getId();
    }

    /**
     * Same as getFrsFileId, but for a document's file key and DocumentType's view operation.
     */
    public String getDocumentFileId (String docId, UserDO userDO,
                        UserSessionKey sessionKey) throws SfApplicationException {
        ItemPath docPath = getItemPath(docId, DocumentType.getType(), sessionKey);

        accessControlService.checkPermission(userDO.getUsername(),
            docPath.getProjectPath(),
            DocumentType.CATEGORY_VIEW.VIEW,
            docPath, sessionKey);

        DocumentDO documentData = documentService.getDocumentData(docPath, sessionKey);
        FileObject fileObject = new FileObject(documentData.getFileKey(), 3);

        fileObject.setObjectId(docId);
        fileObject.setViewOperation(DocumentType.CATEGORY_VIEW.VIEW);
        fileStorageService.putFileObject(userDO.getUsername(), fileObject.getId(), fileObject, sessionKey);

        return fileObject.getId();
    }

    /**
     * Accepts any item type; an object whose type is not an ItemType gives NoSuchObjectException.
     */
    private ItemPath getItemPath(String id, UserSessionKey sessionKey) throws NoSuchObjectException {
        ObjectKey objectKey = coreService.getObjectKey (id, sessionKey);

        if (!(objectKey.getObjectType() instanceof ItemType)) {
            throw new NoSuchObjectException(id);
        }

        return (ItemPath)coreService.getObjectPath(objectKey, sessionKey);
    }

    /**
     * A type mismatch and a failed lookup both end as NoSuchObjectException carrying the given id,
     * because the catch rethrows a new one.
     */
    private ItemPath getItemPath(String itemId, ItemType itemType, UserSessionKey sessionKey)
            throws NoSuchObjectException {

        try {
            ObjectKey objectKey = coreService.getObjectKey (itemId, sessionKey);

            if (!objectKey.getObjectType().equals(itemType)) {
                throw new NoSuchObjectException(itemId);
            }

            return (ItemPath)coreService.getObjectPath(objectKey, sessionKey);
        } catch (NoSuchObjectException e) {
            throw new NoSuchObjectException(itemId);
        }
    }

    /**
     * Returns the first Content-Type header value as given, including any parameters, or null when
     * the header is absent or empty.
     */
    private String getContentType(InputPart inputPart) {
        String contentType = null;
        List<String> headers = inputPart.getHeaders().get("Content-Type");

        if(headers != null && !headers.isEmpty()) {
            contentType = headers.get(0);
        }

        return contentType;
    }

    /**
     * Returns the correct mime type for the given file or the default mime type if the
     * given one is unknown.
     */
    private static String getMimeType(String filename, final String defaultMimeType) {
        // An empty file name skips mapping, and "application/octet-stream" counts as unknown, so
        // in both cases the caller's default wins; for example, "" with default "text/plain" gives
        // "text/plain".
        final String result = (StringUtil.isEmpty(filename)) ? null : MimeTypesUtil.getMappedMimeType(filename);

        return ((!StringUtil.isEmpty(result)) && (!StringUtil.isEqual("application/octet-stream", result)))
                ? result
                : defaultMimeType;
    }

    /**
     * Splits Content-Disposition on semicolons and returns the first parameter named filename,
     * with all double quotes removed: form-data; name="file"; filename="example.txt" gives
     * example.txt. Splitting with a limit of 2 keeps any "=" inside the name, and null is returned
     * when there is no filename parameter.
     */
    private String getFileName(InputPart inputPart) {
        // example Content-Disposition : form-data; name="file"; filename="example.txt"
        String[] contentDisposition = inputPart.getHeaders().getFirst("Content-Disposition").split(";");
        String finalFileName;
        String[] name;

        for (String filename : contentDisposition) {
            name = filename.split("=", 2);
            if (name.length == 2 && name[0].trim().equals("filename")) {
                finalFileName = name[1].trim().replaceAll("\"","");

                return finalFileName;
            }
        }

        return null;
    }

    /**
     * The configured list is comma-separated, and both the list and the extension are lowercased,
     * so with "exe,bat" the name "Setup.EXE" yields extension "EXE" and is rejected. An empty
     * setting allows every file.
     */
    private boolean checkValidFiletoUpload(String filename) {
        String restrictedFileTypes = (String) AppConfiguration.PROHIBITED_FILE_TYPES.getValue();
        String fileExtension = FilenameUtils.getExtension(filename);

        if (!StringUtil.isEmpty(restrictedFileTypes)) {
            List<String> fileTypesList = Arrays.asList(restrictedFileTypes.toLowerCase().split(","));

            if (fileTypesList.contains(fileExtension.toLowerCase())) {
                return false;
            }
        }

        return true;
    }
}
