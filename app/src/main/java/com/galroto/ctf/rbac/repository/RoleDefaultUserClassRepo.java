/*
 * Declares how a RoleDefaultUserClass is created from a role, a default user class id and a
 * project, and how one is looked up by class id, role id and project.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.rbac.model.Role;
import com.galroto.ctf.rbac.model.RoleDefaultUserClass;

public interface RoleDefaultUserClassRepo extends BaseRepository<RoleDefaultUserClass> {
    
    RoleDefaultUserClass create(Role role, Integer defaultUserClassId, Project project);
       
    RoleDefaultUserClass findByName(int classId, String roleId, String project);
}
