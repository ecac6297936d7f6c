/*
 * Answers AncestorProjectRepository by running the named query that shares each method's name. It
 * binds a project id to the parameter "project" and an ancestor or project group id to
 * "ancestorProject". Methods that return one AncestorProject call getSingleResult, so JPA throws
 * NoResultException when nothing matches and NonUniqueResultException when several rows match.
 * Collection methods return the query's list, which is empty when nothing matches. Parameter names
 * must match the ones each named query declares, or setParameter throws IllegalArgumentException.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.AncestorProject;
import com.galroto.ctf.core.repository.AncestorProjectRepository;

import java.util.Collection;

import javax.enterprise.context.Dependent;
import javax.persistence.TypedQuery;

/**
 * Dependent scope gives every injection point its own instance; the entity manager comes from the
 * base class through getEntityManager.
 */
@Dependent
public class AncestorProjectRepositoryImpl extends BaseRepositoryImpl<AncestorProject> implements AncestorProjectRepository {

    /**
     * Passes AncestorProject.class to BaseRepositoryImpl as the entity type token the generic base
     * needs.
     */
    public AncestorProjectRepositoryImpl() {
        super(AncestorProject.class);
    }

    @Override
    public AncestorProject findByProjectIdAndAncestorId(String projectId, String parentProjectId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                    "AncestorProject.findByProjectIdAndAncestorId", AncestorProject.class);
		query.setParameter("project", projectId);
		query.setParameter("ancestorProject", parentProjectId);
		return query.getSingleResult();
    }

    @Override
	public AncestorProject findAncestorsByProjectIdAndAncestorId(String projectId, String parentProjectId) {
		TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
				"AncestorProject.findAncestorsByProjectIdAndAncestorId", AncestorProject.class);
		query.setParameter("project", projectId);
		query.setParameter("ancestorProject", parentProjectId);
		return query.getSingleResult();
	}

    @Override
    public Collection<AncestorProject> findAllAncestorProjects(String projectId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findAllAncestorProjects", AncestorProject.class);
        query.setParameter("project", projectId);
        return query.getResultList();
    }

    @Override
	public Collection<AncestorProject> findAllParentsForProject(String projectId) {
		TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
				"AncestorProject.findAllParentsForProject", AncestorProject.class);
		query.setParameter("project", projectId);
		return query.getResultList();
	}
	
    @Override
    public Collection<AncestorProject> findAllMyChildrenWithMyAncestors(String projectId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findAllMyChildrenWithMyAncestors", AncestorProject.class);
        query.setParameter("project", projectId);
        query.setParameter("ancestorProject", projectId);
        return query.getResultList();
    }

    @Override
    public Collection<AncestorProject> findAllMyChildrenWithProjectGroup(String projectId, String projectGroupId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findAllMyChildrenWithProjectGroup", AncestorProject.class);
        query.setParameter("project", projectId);
        query.setParameter("ancestorProject", projectGroupId);
        return query.getResultList();
    }
    
	@Override
	public Collection<AncestorProject> findAllChildrenProjects(String parentProject) {
		TypedQuery<AncestorProject> query = createNamedQueryWithCache("AncestorProject.findAllChildrenProjects",AncestorProject.class);
		query.setParameter("ancestorProject", parentProject);
		return query.getResultList();
	}

    @Override
	public Collection<AncestorProject> findAllPrimaryChildrenProjects(String parentProject) {
		TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery("AncestorProject.findAllPrimaryChildrenProjects",AncestorProject.class);
		query.setParameter("ancestorProject", parentProject);
		return query.getResultList();
	}

    @Override
    public AncestorProject findByProjectId(String projectId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findByProjectId", AncestorProject.class);
		query.setParameter("project", projectId);
		return query.getSingleResult();
    }

    @Override
    public Collection<AncestorProject> findAllProjectsByProjectGroup(String projectGroupId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findAllProjectsByProjectGroup", AncestorProject.class);
        query.setParameter("ancestorProject", projectGroupId);
        return query.getResultList();
    }

    @Override
    public Collection<AncestorProject> findAllProjectGroupsByProjectId(String projectId) {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findAllProjectGroupsByProjectId", AncestorProject.class);
        query.setParameter("project", projectId);
        return query.getResultList();
    }
    
    @Override
    public Collection<AncestorProject> findByProjectGroupType() {
        TypedQuery<AncestorProject> query = getEntityManager().createNamedQuery(
                "AncestorProject.findByProjectGroupType", AncestorProject.class);
        return query.getResultList();
    }
}
