/*
 * Looks up the one membership record linking a given member to a given project through a named
 * query.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.ProjectMembership;
import com.galroto.ctf.core.repository.ProjectMembershipRepository;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

@Dependent
public class ProjectMembershipRepositoryImpl extends BaseRepositoryImpl<ProjectMembership> implements
        ProjectMembershipRepository {

    public ProjectMembershipRepositoryImpl() {
        super(ProjectMembership.class);
    }

    public ProjectMembership findByProjectMember(String projectId, String memberId) {
        TypedQuery<ProjectMembership> query = getEntityManager().createNamedQuery("ProjectMembership.findByProjectMember", ProjectMembership.class);
        query.setParameter("projectId", projectId);
        query.setParameter("memberId", memberId);

        // No membership raises NoResultException, and duplicates raise NonUniqueResultException;
        // neither is caught here.
        return query.getSingleResult();
    }

}
