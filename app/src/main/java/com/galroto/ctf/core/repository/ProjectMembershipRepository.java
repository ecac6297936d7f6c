/*
 * Finds the one ProjectMembership that links a given project id to a given member.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.ProjectMembership;

public interface ProjectMembershipRepository extends BaseRepository<ProjectMembership> {

	ProjectMembership findByProjectMember(String project, String member);
	
}
