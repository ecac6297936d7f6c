/*
 * Persistence contract for stored-file records, adding creation keyed by raw file id, lookup by
 * raw file id and user-aware deletion to the base repository.
 */
package com.galroto.ctf.filestorage.repository;

import com.galroto.ctf.common.CTFObject;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.filestorage.model.StoredFile;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.GuidKey;

public interface StoredFileRepository extends BaseRepository<StoredFile> {

    /**
     * Create a new stored file
     *
     * @param rawFileKey
     * @param fileName
     * @param mimeType
     * @param fileSize
     * @return StoredFile
     * @throws ObjectAlreadyExistsException
     */	
	public StoredFile create(GuidKey rawFileKey, String fileName, String mimeType, long fileSize)
			throws ObjectAlreadyExistsException;

	/**
	 * Throws NoSuchObjectException when no record has the given raw file id instead of returning
	 * null.
	 */
	public StoredFile findByRawFileId(String rawFileId)
			throws NoSuchObjectException;

	/**
	 * Redeclared from the base repository; the caller passes the acting user together with the
	 * entity.
	 */
	@Override
	public void delete(UserDO user, CTFObject ent);
}
