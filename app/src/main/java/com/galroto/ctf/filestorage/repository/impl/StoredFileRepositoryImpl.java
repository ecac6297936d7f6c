/*
 * Implements the stored-file repository with JPA, using a named query to find records by raw file
 * id and reusing that lookup to enforce one record per raw file id on create.
 */
package com.galroto.ctf.filestorage.repository.impl;

import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.filestorage.model.StoredFile;
import com.galroto.ctf.filestorage.repository.StoredFileRepository;
import com.jalvinex.sf.server.types.GuidKey;

import javax.enterprise.context.Dependent;
import javax.persistence.NoResultException;
import javax.persistence.TypedQuery;

@Dependent
public class StoredFileRepositoryImpl extends BaseRepositoryImpl<StoredFile>
		implements StoredFileRepository {

	public StoredFileRepositoryImpl() {
		// Hands the entity class to the base repository for its generic operations.
		super(StoredFile.class);
	}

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
	@Override
	public StoredFile create(GuidKey rawFileKey, String fileName,
			String mimeType, long fileSize) throws ObjectAlreadyExistsException {
		// The lookup is used as an existence probe: if it returns, a record exists and
		// ObjectAlreadyExistsException is thrown; only its NoSuchObjectException leads to
		// creation. The new entity starts with deleted set to false and is returned after the base
		// create.
		try {
			findByRawFileId(rawFileKey.getGuid());
			throw new ObjectAlreadyExistsException(rawFileKey.getGuid());
		} catch (NoSuchObjectException e) {
			StoredFile sf = new StoredFile();
			sf.setRawFileId(rawFileKey.getGuid());
			sf.setFileName(fileName);
			sf.setMimeType(mimeType);
			sf.setFileSize(fileSize);
			sf.setDeleted(false);
			super.create(sf);
			return sf;
		}
	}
	
	@Override
	public StoredFile findByRawFileId(String rawFileId)
			throws NoSuchObjectException {

		StoredFile sf = null;

		try {
			// The query named "StoredFile.findByRawFileId" is defined elsewhere and must bind a
			// parameter called rawFileId.
			TypedQuery<StoredFile> query = getEntityManager().createNamedQuery("StoredFile.findByRawFileId", StoredFile.class);
			query.setParameter("rawFileId", rawFileId);
			// getSingleResult throws NoResultException, translated below, when nothing matches; if
			// several rows match it throws NonUniqueResultException, which is not caught here.
			sf = query.getSingleResult();	
		} catch(NoResultException nre) {
			throw new NoSuchObjectException("No Stored Files found : " + rawFileId);
		}
		return sf;
	}

}
