/*
 * Declares data access for RolePath records, each tying a role id to a repository with a type and
 * a value. Records are created from a RepositoryKey and listed by role, by repository, or by both.
 */
package com.galroto.ctf.rbac.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.rbac.model.RolePath;
import com.jalvinex.sf.server.types.RepositoryKey;

import java.util.Collection;

public interface RolePathRepository extends BaseRepository<RolePath> {

	RolePath create(String roleId, RepositoryKey repositoryKey, String type, String value);

	Collection<RolePath> findByRoleAndRepository(String roleId, String repositoryId);
	
	Collection<RolePath> findByRole(String roleId);
	
	Collection<RolePath> findByRepositoryId(String repositoryId);
}
