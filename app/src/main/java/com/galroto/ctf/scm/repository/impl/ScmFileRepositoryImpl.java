/*
 * Stores and fetches ScmFile entities: create fills a new entity from a filename and repository
 * guid and hands it to the inherited create, while findByFilename looks up one file by repository
 * id and filename through a named query.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.scm.model.ScmFile;
import com.galroto.ctf.scm.repository.ScmFileRepository;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.ScmFileKey;

import javax.persistence.TypedQuery;

public class ScmFileRepositoryImpl extends BaseRepositoryImpl<ScmFile> implements ScmFileRepository {

	public ScmFileRepositoryImpl() {
		super(ScmFile.class);
	}

	@Override
	public ScmFile create(ScmFileKey id, RepositoryKey repository, String filename) {
        ScmFile scmFile = new ScmFile();
        scmFile.setFilename(filename);
        // Stored as the guid string, the same form that findByFilename expects for reposId.
        scmFile.setRepositoryId(repository.getGuid());
        
        // The same instance is returned after the inherited create, so the caller sees whatever
        // that call set on it.
        super.create(scmFile);
        return scmFile;
	}

	@Override
    public ScmFile findByFilename (final String reposId, final String filename) {
	    TypedQuery<ScmFile> query = 
	            getEntityManager().createNamedQuery("ScmFile.findByFilename", ScmFile.class);
        // These parameter names must match the ones declared in the named query, or JPA rejects
        // the call.
        query.setParameter("repositoryId", reposId);
        query.setParameter("filename", filename);
        // Throws NoResultException when no file matches and NonUniqueResultException on
        // duplicates.
        return query.getSingleResult();
    }
}
