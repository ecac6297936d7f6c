/*
 * Persists and looks up RolePath rows, each tying a role id to a repository by a type and a value.
 * create builds the entity under a freshly generated GUID, takes the repository id from the key's
 * GUID, persists it through the base class and returns it; the three finders run named JPA queries
 * and return their whole result lists.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.rbac.model.RolePath;
import com.galroto.ctf.rbac.repository.RolePathRepository;
import com.jalvinex.sf.server.types.GuidKey;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class RolePathRepositoryImpl extends BaseRepositoryImpl<RolePath> implements RolePathRepository {

    public RolePathRepositoryImpl() {
        super(RolePath.class);
    }

    @Override
    public RolePath create(String roleId, RepositoryKey repositoryKey,
            String type, String value) {

        RolePath rPath = new RolePath();
        // Every call gets a new GUID as its id, so two calls with identical arguments produce two
        // entities with different ids.
        rPath.setId(GuidKey.newKey().getGuid());
        rPath.setRepositoryId(repositoryKey.getGuid());
        rPath.setType(type);
        rPath.setValue(value);
        rPath.setRoleId(roleId);

        super.create(rPath);
        return rPath;
    }


    @Override
    public Collection<RolePath> findByRoleAndRepository(String roleId, String repositoryId){
        // Filters on both the role id and the repository id; getResultList returns an empty list,
        // not null, when nothing matches.
        TypedQuery<RolePath> qry = getEntityManager().createNamedQuery("RolePath.findByRoleAndRepository", RolePath.class);
        qry.setParameter("roleId",roleId);
        qry.setParameter("repositoryId",repositoryId);

        return qry.getResultList();
    }

    @Override
    public Collection<RolePath> findByRole(String roleId){
            TypedQuery<RolePath> qry = getEntityManager().createNamedQuery("RolePath.findByRole", RolePath.class);
            qry.setParameter("roleId",roleId);

            return qry.getResultList();

    }

    @Override
    public Collection<RolePath> findByRepositoryId(String repositoryId){
            TypedQuery<RolePath> qry = getEntityManager().createNamedQuery("RolePath.findByRepositoryId", RolePath.class);
            qry.setParameter("repositoryId",repositoryId);

            return qry.getResultList();

    }



}
