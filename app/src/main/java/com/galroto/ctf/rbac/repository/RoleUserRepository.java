/*
 * Declares data access for RoleUser assignments: creation from a role, a user and a project,
 * lookup by username, role id and project path, and a membership check of a user id against a list
 * of role ids.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleUser;
import com.jalvinex.sf.server.services.user.UserDO;

import java.util.List;

public interface RoleUserRepository extends BaseRepository<RoleUser> {

    RoleUser create(Role role, UserDO user, Project project);

    RoleUser findByName(String userName, String role, String path);

    boolean isUserInRoles(String userId, List<String> roleIdList);
}
