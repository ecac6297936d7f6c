/*
 * Implements RoleGroupRepository. create assembles a RoleGroup with a fresh GUID and the role's
 * id, hands the group and project to the entity's local setters, then saves through the base
 * class. The finders query by group, role and project ids together, or by role id alone.
 */
package com.galroto.ctf.rbac.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleGroup;
import com.galroto.ctf.rbac.repository.RoleGroupRepository;
import com.jalvinex.sf.server.types.GuidKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class RoleGroupRepositoryImpl extends BaseRepositoryImpl<RoleGroup> implements
        RoleGroupRepository {

    public RoleGroupRepositoryImpl() {
        super(RoleGroup.class);
    }

    @Override
    public RoleGroup create(Role role, Group group, Project project) {
        RoleGroup roleGroup = new RoleGroup();
        roleGroup.setId(GuidKey.newKey().getGuid());
        // role must be non-null, since getId is called on it directly. Group and project, by
        // contrast, are passed whole to RoleGroup's local setters.
        roleGroup.setRoleId(role.getId());
        roleGroup.setGroupLocal(group);
        roleGroup.setProjectLocal(project);
        super.create(roleGroup);
        return roleGroup;
    }

    @Override
    public RoleGroup findByGroupId(String groupId, String roleId, String projectId) {
        TypedQuery<RoleGroup> query = getEntityManager().createNamedQuery(
                "RoleGroup.findByGroupId", RoleGroup.class);
        query.setParameter("group", groupId);
        query.setParameter("role", roleId);
        query.setParameter("project", projectId);
        // Exactly one match is required; with none or several, getSingleResult throws.
        return query.getSingleResult();
    }

    @Override
    public Collection<RoleGroup> findRoleGroups(String roleId) {
        TypedQuery<RoleGroup> query = getEntityManager().createNamedQuery(
                "RoleGroup.findRoleGroups", RoleGroup.class);
        query.setParameter("role", roleId);
        return query.getResultList();
    }

}
