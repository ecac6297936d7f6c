/*
 * Resolves projects by path, with or without deleted ones, and lists child projects. It also
 * checks locking by path and reports projects created from a template; listProjectForTemplate
 * returns raw Object[] rows instead of entities.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.Project;

import java.util.Collection;
import java.util.List;

public interface ProjectRepository extends BaseRepository<Project> {

    Project findByPath(String projectPath);
    
    Project findByPathWithDeleted(String fullPath);

    Collection<Project> findChildrenProjects(String projectId);

    Project findIfProjectLocked(String projectPath);

    List<Object[]> listProjectForTemplate(String projectGroupId);
    
    int getProjectCountCreatedByTemplate(String projectGroupId);

}
