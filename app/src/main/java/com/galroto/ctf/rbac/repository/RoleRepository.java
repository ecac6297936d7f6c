/*
 * Declares data access for Role records. Ordinary roles and quick roles, which also take a user,
 * are created in a project. Roles are found by quick-role user and path, by title, or by default
 * user class, and the interface also lists a project's roles, a global role's project ids, and the
 * usernames holding a role in a project.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.Collection;
import java.util.List;

public interface RoleRepository extends BaseRepository<Role> {

    Role create(String title, UserDO createdBy, Project project, String description, String status, String type, boolean requestable);
    
    Role createQuickRole(String title, UserDO createdBy, Project project, String description, String status, UserDO user, String type, boolean requestable);
    
    Role findByQuickRoleUser(String userId, String path);
    
    Role findByTitle(String projectId, String title);
    
    Role findByDefaultUserClass(String projectId, Integer defaultUserClassId);
    
    Collection<Role> findByProjectId(String projectId);

    List<String> findProjectIdsByGlobalRole(String roleId);
    
    List<String> findUsernamesByRoleAndProject(String roleId, String projectId);

}
