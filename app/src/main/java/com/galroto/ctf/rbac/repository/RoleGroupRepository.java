/*
 * Declares data access for RoleGroup records, which bind a role to a group within a project.
 * Records are created from entities, fetched singly by group, role and project ids, or listed by
 * role id.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.group.model.Group;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleGroup;

import java.util.Collection;

public interface RoleGroupRepository extends BaseRepository<RoleGroup> {
    
    RoleGroup create(Role role, Group group, Project project);
    
    RoleGroup findByGroupId(String groupId, String roleId, String projectId);
    
    Collection<RoleGroup> findRoleGroups(String roleId);

}
