/*
 * Extends the shared base repository with operations on source repositories registered on an
 * external system: creating one with its commit and display flags, finding one by system
 * identifier plus repository path, resolving a folder path, and removing one.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.scm.model.Repository;
import com.jalvinex.sf.server.types.ExternalSystemKey;
import com.jalvinex.sf.server.types.FolderPath;

public interface ScmRepository extends BaseRepository<Repository> {
    
    Repository create(final FolderPath parentFolderPath, final String name, final String title,
            final String description, final ExternalSystemKey systemKey, final String repositoryPath, 
            final boolean requireId, final boolean hide_details, final boolean search_enabled) 
            throws ObjectAlreadyExistsException;
    
    Repository findBySystemIdAndRepositoryPath(final String systemId, final String repositoryPath);
    /**
     * Returns a raw row of columns rather than an entity, so callers must know the column order
     * the named query selects.
     */
    Object[] findFolderPathFromRepositoryDirectory( final String systemId, final String repositoryPath);
    void remove (final Repository repo);
}
