/*
 * Extends the base repository to create task groups under a parent folder path and to list the
 * child task groups of a folder in a project.
 */
package com.galroto.ctf.task.repository;

import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.task.model.TaskGroup;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.types.FolderPath;

import java.util.Collection;

public interface TaskGroupRepository extends BaseRepository<TaskGroup> {

	/**
	 * Takes a name, title and description that TaskGroup itself has no fields for.
	 */
	TaskGroup create(FolderPath parentFolderPath, String name, String status,
			boolean overdueTasks, String title, String description)
			throws InvalidNameException, ObjectAlreadyExistsException;

	Collection findChildTaskGroups(String projectPath,
			String folderPath);
	
}
