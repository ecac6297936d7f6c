/*
 * Implements RoleAutoGrantRepository. create stores a new role and project pairing under a fresh
 * GUID through the base class's create, and the finders run named queries keyed by role and
 * project ids.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleAutoGrant;
import com.galroto.ctf.rbac.repository.RoleAutoGrantRepository;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class RoleAutoGrantRepositoryImpl extends BaseRepositoryImpl<RoleAutoGrant> implements RoleAutoGrantRepository {

    public RoleAutoGrantRepositoryImpl() {
        super(RoleAutoGrant.class);
    }

    @Override
    public RoleAutoGrant create(Role role, Project project) {
        RoleAutoGrant rag = new RoleAutoGrant();
        rag.setId(GuidKey.newKey().getGuid());
        // A null role is accepted and simply leaves roleId null. The project, by contrast, must be
        // non-null, because getId is called on it below and would throw NullPointerException.
        if (role != null) {
            rag.setRoleId(role.getId());
        }
        else {
            rag.setRoleId(null);
        }
        rag.setProjectId(project.getId());
        // Saves through BaseRepositoryImpl.create, not through a direct persist as
        // OperationClusterRepositoryImpl does.
        super.create(rag);
        return rag;
        
    }

    @Override
    public RoleAutoGrant findByRoleProject(String roleId, String projectId) {
        TypedQuery<RoleAutoGrant> query = getEntityManager().createNamedQuery(
                "RoleAutoGrant.findByRoleProject", RoleAutoGrant.class);
        query.setParameter("roleId", roleId);
        query.setParameter("projectId", projectId);
        // Expects exactly one grant for each role and project pair; zero or several matches make
        // getSingleResult throw.
        return query.getSingleResult();
    }

    @Override
    public Collection<RoleAutoGrant> findByProject(String projectId) {
        TypedQuery<RoleAutoGrant> query = getEntityManager().createNamedQuery(
                "RoleAutoGrant.findByProject", RoleAutoGrant.class);
        query.setParameter("projectId", projectId);
        return query.getResultList();
    }

}
