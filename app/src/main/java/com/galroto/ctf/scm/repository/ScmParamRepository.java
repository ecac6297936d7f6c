/*
 * Declares storage of key/value parameters attached to a repository: creating one, listing every
 * parameter of a repository by its identifier, and removing one.
 */
package com.galroto.ctf.scm.repository;

import com.galroto.ctf.scm.model.RepositoryParam;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.Collection;

public interface ScmParamRepository {
    public RepositoryParam create (final RepositoryKey rkey, final String key, final String value);
    public Collection<RepositoryParam> findByRepositoryId(final String repositoryId);
    public void remove(final RepositoryParam param);
}
