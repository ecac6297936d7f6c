/*
 * Declares the lookups over AncestorProject rows, which pair a project id with an ancestor id.
 * AncestorProjectRepositoryImpl answers each method with the named query that carries the same
 * name.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.AncestorProject;

import java.util.Collection;

public interface AncestorProjectRepository extends BaseRepository<AncestorProject> {

    /**
     * This lookup, findAncestorsByProjectIdAndAncestorId and findByProjectId each return one row.
     * Because the implementation calls getSingleResult, they throw when no row matches instead of
     * returning null.
     */
    AncestorProject findByProjectIdAndAncestorId(String project, String ancestorProject);

    AncestorProject findAncestorsByProjectIdAndAncestorId(String project, String ancestorProject);

    Collection<AncestorProject> findAllAncestorProjects(String project);

	Collection<AncestorProject> findAllParentsForProject(String project);

    Collection<AncestorProject> findAllMyChildrenWithMyAncestors(String ancestorProject);

    Collection<AncestorProject> findAllMyChildrenWithProjectGroup(String project, String ancestorProject);

	Collection<AncestorProject> findAllChildrenProjects(String project);

	Collection<AncestorProject> findAllPrimaryChildrenProjects(String parentProject);

    AncestorProject findByProjectId(String ancestorProject);

    Collection<AncestorProject> findAllProjectsByProjectGroup(String project);

    Collection<AncestorProject> findAllProjectGroupsByProjectId(String project);

    Collection<AncestorProject> findByProjectGroupType();

}
