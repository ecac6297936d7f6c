/*
 * Looks up Project entities by path, including a variant that also matches deleted projects, a
 * lock check, child projects of a parent, and projects made from a template. Most lookups bind
 * parameters into a named query and return the JPA result as is. The template queries return
 * untyped results, either raw rows or a count narrowed to int.
 */
package com.galroto.ctf.core.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.model.Project;
import com.galroto.ctf.core.repository.ProjectRepository;

import java.util.Collection;
import java.util.List;

import javax.enterprise.context.Dependent;
import javax.persistence.Query;
import javax.persistence.TypedQuery;

@Dependent
public class ProjectRepositoryImpl extends BaseRepositoryImpl<Project> implements ProjectRepository {

    public ProjectRepositoryImpl() {
        super(Project.class);
    }

    @Override
    public Project findByPath(String projectPath) {
        // Path lookup through the cached helper; the with-deleted variant below goes straight to
        // the entity manager.
        TypedQuery<Project> query = createNamedQueryWithCache("Project.findByPath", Project.class);
        query.setParameter("path", projectPath);

        return query.getSingleResult();
    }

    @Override
    public Project findByPathWithDeleted(String projectPath) {
        TypedQuery<Project> query = getEntityManager().createNamedQuery("Project.findByPathWithDeleted", Project.class);
        query.setParameter("path", projectPath);

        // As with findByPath, a missing path raises NoResultException to the caller.
        return query.getSingleResult();
    }

    @Override
    public Collection<Project> findChildrenProjects(String projectId) {
        TypedQuery<Project> query = getEntityManager().createNamedQuery("Project.findChildrenProjects", Project.class);
        // The given id is bound as the parent, so the result holds the direct children the named
        // query selects, and is empty for a project without children.
        query.setParameter("parentProjectId", projectId);

        return query.getResultList();
    }

    @Override
    public Project findIfProjectLocked(String projectPath) {
        TypedQuery<Project> query = createNamedQueryWithCache("Project.findIfProjectLocked", Project.class);
        query.setParameter("path", projectPath);

        // Returns a Project rather than a flag, and throws NoResultException when the query
        // matches nothing.
        return query.getSingleResult();
    }

    @Override
    public List<Object[]> listProjectForTemplate(String templateId) {
        Query query = getEntityManager().createNamedQuery("Project.findByTemplateId");
        query.setParameter("templateId",templateId);
        // The query is untyped, so the raw result list is returned as Object[] rows without
        // checking the column layout.
        return query.getResultList();
    }

    @Override
    public int getProjectCountCreatedByTemplate(String templateId) {
        Query query = getEntityManager().createNamedQuery("Project.projectCountByTemplateId");
        query.setParameter("templateId",templateId);
        // Casting through Number accepts whatever numeric type the provider returns for the count;
        // intValue then narrows it, so a count above Integer.MAX_VALUE would not survive.
        return ((Number)query.getSingleResult()).intValue();
    }
}
