/*
 * Manages stored-file records and the raw files behind them, plus a cache of per-user file
 * objects. Record creation, lookup and deletion go through the helper bean, and creation first
 * picks a MIME type from the file name or the caller's value. Deleting a record either raises a
 * file storage event or deletes the raw file at once, depending on the project-delete flag.
 * Startup registers an asynchronous listener for file storage events, and shutdown unregisters
 * that same listener instance.
 */
package com.galroto.ctf.filestorage.service.impl;

import com.galroto.ctf.base.SfApplicationException;
import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.cache.service.CacheService;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.interceptor.Profiled;
import com.galroto.ctf.common.interceptor.SessionInterceptor;
import com.galroto.ctf.configuration.service.ConfigurationHelperBean;
import com.galroto.ctf.event2.service.Event2Service;
import com.galroto.ctf.filestorage.ejb.impl.FileStorageHelperBean;
import com.galroto.ctf.filestorage.service.FileStorageService;
import com.jalvinex.sf.common.filestorage.RawFileStorage;
import com.jalvinex.sf.common.util.MimeTypesUtil;
import com.jalvinex.sf.server.apps.sfmain.core.FolderDeleteListener;
import com.jalvinex.sf.server.apps.sfmain.filestorage.FileStorageDiskUsageQuery;
import com.jalvinex.sf.server.apps.sfmain.filestorage.FileStorageEventListener;
import com.jalvinex.sf.server.services.Service;
import com.jalvinex.sf.server.services.ServiceMetaData;
import com.jalvinex.sf.server.services.configuration.ConfigurationDO;
import com.jalvinex.sf.server.services.filestorage.FileStorageEvent;
import com.jalvinex.sf.server.services.filestorage.StoredFileDO;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.ProjectKey;
import com.jalvinex.sf.server.types.StoredFileKey;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.io.File;
import java.io.FileNotFoundException;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.DependsOn;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;
import javax.inject.Inject;
import javax.interceptor.Interceptors;

/**
 * With bean-managed concurrency the container takes no locks, so calls can run at once; the
 * DependsOn makes the event service start first so start() can register its listener.
 */
@Singleton
@Local(FileStorageService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
@DependsOn("events-impl.jar#Event2ServiceImpl")
@Interceptors(SessionInterceptor.class)
@Profiled
public class FileStorageServiceImpl extends Service implements FileStorageService {

	@Inject
	private FileStorageHelperBean fileStorageHelper;
	@EJB
	private Event2Service event2Service;
	/**
	 * The bean's own business interface from the container; deleteFile reaches getRawFileStorage
	 * through it rather than by a direct call.
	 */
	@EJB
	private FileStorageService fileStorageService;
	@Inject
	private ConfigurationHelperBean configurationHelperBean;
	/**
	 * Set in start() and handed to unregister in stop(); it stays null until start() has run.
	 */
	private FileStorageEventListener mFileStorageEventListener = null;
	/**
	 * Joins username and object id into one cache key, as in "alice+42".
	 */
	private static final String SOAP_FILEOBJECT_CACHE_KEY_SEPARATOR = "+";
	@Inject
	private Logger smLogger;

	@EJB
	private CacheService cacheService;

	/**
	 * Service-framework entry point, sharing its body with the container's post-construct
	 * callback.
	 */
	public void start(ServiceMetaData serviceInfo) throws SfApplicationException {
		start();
	}

	@PostConstruct
	private void start() {
		smLogger.info("Starting File Storage Service...");
		mFileStorageEventListener = new FileStorageEventListener();

		// Subscribes to every event whose name matches the "FileStorageEvent.*" pattern.
		event2Service
				.registerAsynchronousEventListener(mFileStorageEventListener, 1000, null, new String[] { "FileStorageEvent.*" });
		smLogger.info("Started File Storage Service...");
	}

	public void stop(ServiceMetaData serviceInfo) throws SfApplicationException {
		stop();
	}

	@PreDestroy
	private void stop() {
		// Any failure while unregistering is swallowed, so bean teardown goes on.
		try {
			event2Service.unregisterAsynchronousEventListener(mFileStorageEventListener);
		} catch (Exception e) {
		}
	}

	/**
	 * Returns a fixed message and checks no state.
	 */
	public String status(ServiceMetaData serviceInfo, UserSessionKey... sessionKey) throws SfApplicationException {
		return "Service is running normally";
	}

	/** {@inheritDoc} */
	@Override
	public StoredFileDO createStoredFile(GuidKey fileKey, String fileName, String mimeType, long fileSize, UserSessionKey... sessionKey) throws ObjectAlreadyExistsException {

		// The name-based mapping wins unless it falls back to "application/octet-stream". For
		// "notes.xyz" mapped to octet-stream and a caller type of "text/plain", "text/plain" is
		// stored. With a null fileName the caller's value is used as given, even if null.
		String mappedMimeType;

		if (fileName != null) {
			// try to resolve mime type from file's name
			mappedMimeType = MimeTypesUtil.getMappedMimeType(fileName);

			// if the mapped mime type is "application/octet-stream", use the
			// passed mime type instead
			if ("application/octet-stream".equals(mappedMimeType)) {
				mappedMimeType = mimeType;
			}
		} else {
			// don't try to resolve mime type from file's name, just use the
			// passed mime type
			mappedMimeType = mimeType;
		}

		return fileStorageHelper.createStoredFile(fileKey, fileName, mappedMimeType, fileSize);
	}

	/** {@inheritDoc} */
	@Override
	public void deleteFile(StoredFileKey storedFileKey, UserSessionKey... sessionKey) throws NoSuchObjectException {

		// The raw file id is read before the record is deleted, because the record is where it
		// comes from; an unknown key throws here, before anything is removed.
		GuidKey fileKey = getStoredFileData(storedFileKey).getRawFileId();

		fileStorageHelper.deleteFile(storedFileKey);

		// Chooses how the raw file is removed: through an event outside project deletion, or
		// directly while it is in progress.
		boolean projectDeleteContext = FolderDeleteListener.PROJECT_DELETE_CONTEXT.get();

		if (!projectDeleteContext) {
			// request the raw file to be deleted through a file storage event
			FileStorageEvent.requestFileDeletion(fileKey);
		} else {
			// while a project is being deleted, remove the raw file directly
			RawFileStorage rawFileStorage = fileStorageService.getRawFileStorage();
			try {
				rawFileStorage.deleteStoredFile(fileKey);
			} catch (FileNotFoundException e) {
				// A raw file already gone is only logged, and the stored-file record stays
				// deleted.
				smLogger.error("Error attempting to delete stored document file.", e);
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public StoredFileDO getStoredFileData(StoredFileKey storedFileKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
		return fileStorageHelper.getStoredFileData(storedFileKey);
	}

	/** {@inheritDoc} */
	@Override
	public StoredFileKey getStoredFileKey(GuidKey rawFileKey, UserSessionKey... sessionKey) throws NoSuchObjectException {
		return fileStorageHelper.getStoredFileKey(rawFileKey);
	}

	@Override
	public RawFileStorage getRawFileStorage(UserSessionKey... sessionKey) {
		// Configuration is read on every call, so a new RawFileStorage is built for each call,
		// rooted at the current storage location.
		ConfigurationDO configData = configurationHelperBean.getConfiguration();
		return new RawFileStorage(new File(configData.getFileStorageLocation()));
	}

	public long getProjectDiskUsage(ProjectKey projectKey, UserSessionKey... sessionKey) {
		// Handed straight to the disk usage query; this bean keeps no totals of its own.
		return FileStorageDiskUsageQuery.getTotalFileStorageDiskUsage(projectKey);
	}

	/**
	 * Entries go in the named cache region keyed by username and object id, so two users with the
	 * same id do not collide.
	 */
	public void putFileObject(String username, String fileObjectId, Object object, UserSessionKey... sessionKey) {
		cacheService.putCachedObject("SoapFileObjectCache", getSoapFileObjectCacheKey(username, fileObjectId),
				object);
	}

	public Object getFileObject(String username, String fileObjectId, UserSessionKey... sessionKey) {
		return cacheService.getCachedObject("SoapFileObjectCache",
				getSoapFileObjectCacheKey(username, fileObjectId));
	}

	public void removeFileObject(String username, String fileObjectId, UserSessionKey... sessionKey) {
		cacheService.removeCachedObject("SoapFileObjectCache",
				getSoapFileObjectCacheKey(username, fileObjectId));
	}

	/**
	 * For username "bob" and id "7" the key is "bob+7".
	 */
	private String getSoapFileObjectCacheKey(String username, String fileObjectId) {
		return new StringBuffer(username).append(SOAP_FILEOBJECT_CACHE_KEY_SEPARATOR).append(fileObjectId).toString();
	}
}
