/*
 * Implements RoleDefaultUserClassRepo. create links a role to a default user class id and a
 * project id under a new GUID and saves it through the base class. findByName fetches one such
 * record by class id, role id and project.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleDefaultUserClass;
import com.galroto.ctf.rbac.repository.RoleDefaultUserClassRepo;
import com.jalvinex.sf.server.types.GuidKey;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class RoleDefaultUserClassRepoImpl extends BaseRepositoryImpl<RoleDefaultUserClass> 
    implements RoleDefaultUserClassRepo {

    public RoleDefaultUserClassRepoImpl() {
        super(RoleDefaultUserClass.class);
    }

    @Override
    public RoleDefaultUserClass create(Role role, Integer defaultUserClassId, Project project) {
        RoleDefaultUserClass rDU = new RoleDefaultUserClass();
        rDU.setId(GuidKey.newKey().getGuid());
        rDU.setDefaultUserClassId(defaultUserClassId);
        rDU.setRole(role);
        // Only the project's id is stored. A null project throws NullPointerException here, before
        // anything is saved.
        rDU.setProject(project.getId());
        super.create(rDU);
        return rDU;
    }

    @Override
    public RoleDefaultUserClass findByName(int defaultUserClassId, String roleId, String scopeId) {
        TypedQuery<RoleDefaultUserClass> query = getEntityManager().createNamedQuery(
                "RoleDefaultUserClass.findByName", RoleDefaultUserClass.class);
        // The int argument is autoboxed for the classId parameter, and the third argument is bound
        // to the project parameter, so it must be the same project id that create stored. Zero or
        // several matches make getSingleResult throw.
        query.setParameter("classId", defaultUserClassId);
        query.setParameter("roleId", roleId);
        query.setParameter("project", scopeId);
        return query.getSingleResult();
    }

}
