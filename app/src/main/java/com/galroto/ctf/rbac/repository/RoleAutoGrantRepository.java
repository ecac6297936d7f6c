/*
 * Declares data access for RoleAutoGrant records, which pair a role with a project. Records are
 * created from entities and looked up by role and project ids or by project id alone.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleAutoGrant;

import java.util.Collection;

public interface RoleAutoGrantRepository extends BaseRepository<RoleAutoGrant> {
    
    RoleAutoGrant create(Role role, Project project);
     
    RoleAutoGrant findByRoleProject(String roleId, String projectId);
    
    Collection<RoleAutoGrant> findByProject(String projectId);

}
