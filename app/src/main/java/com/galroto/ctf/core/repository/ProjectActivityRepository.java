/*
 * Reads a project's ProjectActivity record and increments one of its counters, selected by an int
 * field argument.
 */
package com.galroto.ctf.core.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.model.ProjectActivity;

public interface ProjectActivityRepository extends BaseRepository<ProjectActivity> {

	ProjectActivity findByProject(String project);

	void incrementProjectActivityCount(String project, int field);

}
