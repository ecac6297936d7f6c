/*
 * Declares the local view of the file storage bean. It covers lifecycle calls that take
 * ServiceMetaData, and creation, lookup and deletion of stored-file records keyed by GuidKey or
 * StoredFileKey. It also gives access to raw storage, a project's disk usage and a per-user object
 * cache. Every method except start and stop ends in optional UserSessionKey varargs, so callers
 * may leave the session key out.
 */
package com.galroto.ctf.filestorage.service;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the FileStorageServiceImpl session bean.
 */
public interface FileStorageService {

    void start(ServiceMetaData serviceInfo) throws SfApplicationException;

    void stop(ServiceMetaData serviceInfo) throws SfApplicationException;

    String status(ServiceMetaData serviceInfo, UserSessionKey... sessionKey) throws SfApplicationException;

    /**
     * fileSize is a long, so sizes past the int range fit.
     */
    StoredFileDO createStoredFile(GuidKey fileKey, String fileName, String mimeType, long fileSize,
            UserSessionKey... sessionKey) throws ObjectAlreadyExistsException;

    void deleteFile(StoredFileKey storedFileKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    StoredFileDO getStoredFileData(StoredFileKey storedFileKey, UserSessionKey... sessionKey)
            throws NoSuchObjectException;

    /**
     * The StoredFile entity's findByRawFileId query selects rows by this same raw file id.
     */
    StoredFileKey getStoredFileKey(GuidKey rawFileKey, UserSessionKey... sessionKey) throws NoSuchObjectException;

    RawFileStorage getRawFileStorage(UserSessionKey... sessionKey);

    long getProjectDiskUsage(ProjectKey projectKey, UserSessionKey... sessionKey);

    /**
     * Entries live in the "SoapFileObjectCache" region and are keyed per user, so the same id
     * under two usernames gives two separate entries.
     */
    void putFileObject(String username, String fileObjectId, Object object, UserSessionKey... sessionKey);

    /**
     * Takes the same username and id pair that putFileObject was given.
     */
    Object getFileObject(String username, String fileObjectId, UserSessionKey... sessionKey);

    /**
     * Takes the same username and id pair as putFileObject and getFileObject.
     */
    void removeFileObject(String username, String fileObjectId, UserSessionKey... sessionKey);
}
