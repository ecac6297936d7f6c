/*
 * Persists and looks up file versions through the shared JPA base repository. Creation assigns a
 * freshly generated identifier and stores each key as its GUID string alongside the version
 * details. The finders run named queries bound to those GUID strings and return one entity each.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.scm.model.FileVersion;
import com.galroto.ctf.scm.repository.FileVersionRepository;
import com.jalvinex.sf.server.types.CommitKey;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmFileKey;

import javax.persistence.TypedQuery;

public class FileVersionRepositoryImpl extends BaseRepositoryImpl<FileVersion> implements FileVersionRepository {

	public FileVersionRepositoryImpl() {
		super(FileVersion.class);
	}

	@Override
	public FileVersion create(ScmFileKey fileKey, CommitKey commitKey, String stringVersion, String status,
			String refFilename, String refVersion) {
		final FileVersion fileVersion = new FileVersion();
		// Each call generates a new key here, so repeating a call with the same arguments creates
		// another record rather than reusing one.
		fileVersion.setId(GuidKey.newKey("scfv").getGuid());
		// Keys are stored as GUID strings, the same form the finders bind as query parameters.
		fileVersion.setFileId(fileKey.getGuid());
        fileVersion.setCommitId(commitKey.getGuid());
        fileVersion.setStringVersion(stringVersion);
        fileVersion.setStatus(status);
        fileVersion.setRefFilename(refFilename);
        fileVersion.setRefVersion(refVersion);
        super.create(fileVersion);
		return fileVersion;
	}

	@Override
	public FileVersion findByVersionAndRepositoryId(String version, RepositoryKey repositoryId) {
		final TypedQuery<FileVersion> query = getEntityManager().createNamedQuery(
                "FileVersion.findByVersionAndRepositoryId", FileVersion.class);
        // Limiting results to the first row lets getSingleResult return one match even if several
        // versions share this string in the repository; with no match it still throws
        // NoResultException.
        query.setFirstResult(0);
        query.setMaxResults(1);
        query.setParameter("version", version);
        query.setParameter("repositoryId", repositoryId.getGuid());
        return query.getSingleResult();
	}

	@Override
	public FileVersion findByCommitId(CommitKey commitId) {
		final TypedQuery<FileVersion> query = getEntityManager().createNamedQuery(
                "FileVersion.findByCommitId", FileVersion.class);
        query.setFirstResult(0);
        query.setMaxResults(1);
        query.setParameter("commitId", commitId.getGuid());
        return query.getSingleResult();
	}

    public FileVersion findByGitCommitId (CommitKey commitId) {
        final TypedQuery<FileVersion> query = getEntityManager().createNamedQuery(
                "FileVersion.findByGitCommitId", FileVersion.class);
        // Unlike findByCommitId this query sets no row limit, so several matches make
        // getSingleResult throw NonUniqueResultException, and none throws NoResultException.
        query.setParameter("commitId", commitId.getGuid());
        return query.getSingleResult();
    }
}
