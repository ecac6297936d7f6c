/*
 * Persists source repositories through the shared JPA base repository. Creation first runs the
 * lookup by system identifier and repository path as a uniqueness check and treats its
 * NoResultException as proof the repository is new. The folder-path finder returns an untyped
 * column row from a named query instead of an entity.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.scm.model.Repository;
import com.galroto.ctf.scm.repository.ScmRepository;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;

import javax.persistence.NoResultException;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

public class ScmRepositoryImpl extends BaseRepositoryImpl<Repository> implements ScmRepository {

    public ScmRepositoryImpl() {
        super(Repository.class);
    }

    @Override
    public Repository create(final FolderPath parentFolderPath, final String name, final String title,
            final String description, final ExternalSystemKey systemId, final String repositoryPath, 
            final boolean idRequiredOnCommit, final boolean hideMonitoringDetails, final boolean searchEnabled) 
            		throws ObjectAlreadyExistsException {
        Repository repo = null;
        // Duplicate detection runs through exceptions: a found repository leads to
        // ObjectAlreadyExistsException, which the catch below does not handle, so it reaches the
        // caller; only NoResultException means the path is free.
        try {
            repo = findBySystemIdAndRepositoryPath(systemId.getGuid(), repositoryPath);
            throw new ObjectAlreadyExistsException("Attempt to create duplicate repository on system");
        } catch (NoResultException nre) {
            repo = new Repository();
            repo.setSystemId(systemId.getGuid());
            repo.setRepositoryPath(repositoryPath);
            repo.setIdRequiredOnCommit(idRequiredOnCommit);
            repo.setHideMonitoringDetails(hideMonitoringDetails);
            repo.setSearchEnabled(searchEnabled);
            super.create(repo);
        }
        return repo;
    }

    @Override
    public Repository findBySystemIdAndRepositoryPath(final String systemId, final String repositoryPath) {
        Repository repo = null;
        TypedQuery<Repository> query = 
                getEntityManager().createNamedQuery("Repository.findBySystemIdAndRepositoryPath", Repository.class);
        query.setParameter("systemId", systemId);
        query.setParameter("repositoryPath", repositoryPath);
        // Throws NoResultException when no repository matches, which create depends on.
        repo = query.getSingleResult();
        return repo;
    }

    @Override
    public Object[] findFolderPathFromRepositoryDirectory( final String systemId, final String repositoryPath) {
        Query query = getEntityManager().createNamedQuery("Repository.findFolderPathFromRepositoryDirectory");
        query.setParameter("systemId", systemId);
        query.setParameter("repositoryPath", repositoryPath);
        // On an untyped query selecting several columns getSingleResult yields an Object array; a
        // single-column result would be a scalar and this cast would throw ClassCastException.
        return  (Object[]) query.getSingleResult();
    }
}
