package com.galroto.ctf.task.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.task.model.Task;

import java.util.Date;

public interface TaskRepository extends BaseRepository<Task> {

	/**
	 * The name and timezone have no matching Task field, and requiredHours is not set by this
	 * method.
	 */
	Task create(IFolder parentFolder, String name, String description, String planned,
			int priority, int timezone, Date startDate, Date endDate,
			Date estimationStart, int estimatedHours, String issues, String accomplished,
			String status, boolean includeWeekends);

}
