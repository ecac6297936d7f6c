/*
 * Lists pending ProjectMembershipRequest rows for a member, either across all projects or for one
 * project; the result may hold several rows.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.ProjectMembershipRequest;

import java.util.Collection;

public interface ProjectMembershipRequestRepository extends BaseRepository<ProjectMembershipRequest> {

	Collection<ProjectMembershipRequest> findPendingByUserAndProject(String member, String proj);

	Collection<ProjectMembershipRequest> findPendingByUser(String member);

}
