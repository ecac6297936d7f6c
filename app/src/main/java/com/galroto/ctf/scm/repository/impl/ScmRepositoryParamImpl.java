/*
 * Stores and lists repository parameters through the shared JPA base repository. Each created
 * parameter gets a freshly generated key and records the owning repository's GUID string, the same
 * value findByRepositoryId matches against.
 */
package com.galroto.ctf.scm.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.scm.model.RepositoryParam;
import com.galroto.ctf.scm.repository.ScmParamRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.RepositoryKey;
import com.jalvinex.sf.server.types.RepositoryParamKey;

import java.util.Collection;

import javax.persistence.TypedQuery;

public class ScmRepositoryParamImpl extends BaseRepositoryImpl<RepositoryParam> implements ScmParamRepository {

    public ScmRepositoryParamImpl() {
        super(RepositoryParam.class);
    }
    
    public RepositoryParam create(
            final RepositoryKey repositoryKey,
            final String key,
            final String value) {
        RepositoryParam repoParam = new RepositoryParam();
        // A new identifier is generated for every call, and no lookup of an existing parameter
        // with the same name is made first.
        RepositoryParamKey repoParamKey = TfKeyGenerator.generate(RepositoryParamKey.class);
        repoParam.setId(repoParamKey.getGuid());
        repoParam.setRepositoryId(repositoryKey.getGuid());
        repoParam.setKey(key);
        repoParam.setValue(value);
        super.create(repoParam);
        return repoParam;
    }

    @Override
    public Collection<RepositoryParam> findByRepositoryId(String repositoryId) {
        TypedQuery<RepositoryParam> query = 
                getEntityManager().createNamedQuery("RepositoryParam.findByRepositoryId", RepositoryParam.class);
        query.setParameter("repositoryId", repositoryId);
        // getResultList returns an empty list instead of throwing when the repository has no
        // parameters, unlike the single-result finders.
        return query.getResultList();
    }

}
