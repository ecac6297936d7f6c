/*
 * Lists pending membership requests, either for one user in one project or for one user across all
 * projects. Both methods bind their ids into a named query and return the full result list, which
 * is empty when nothing is pending.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.ProjectMembershipRequest;
import com.galroto.ctf.core.repository.ProjectMembershipRequestRepository;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class ProjectMembershipRequestRepositoryImpl extends BaseRepositoryImpl<ProjectMembershipRequest> implements
        ProjectMembershipRequestRepository {

    public ProjectMembershipRequestRepositoryImpl() {
        super(ProjectMembershipRequest.class);
    }

    /**
     * The project id comes first in the parameters, although the method name lists the user first;
     * callers must pass arguments in this order.
     */
    public Collection<ProjectMembershipRequest> findPendingByUserAndProject(String projectId, String userId) {
        TypedQuery<ProjectMembershipRequest> query =
                getEntityManager().createNamedQuery("ProjectMembershipRequest.findPendingByUserAndProject",
                        ProjectMembershipRequest.class);
        query.setParameter("projectId", projectId);
        query.setParameter("userId", userId);

        // Can return several requests for the same user and project, since the whole result list
        // is returned.
        return query.getResultList();
    }

    /**
     * Covers every project, so only the user id is bound.
     */
    public Collection<ProjectMembershipRequest> findPendingByUser(String userId) {
        TypedQuery<ProjectMembershipRequest> query = getEntityManager().createNamedQuery(
        		"ProjectMembershipRequest.findPendingByUser", ProjectMembershipRequest.class);
        query.setParameter("userId", userId);

        return query.getResultList();
    }

}
