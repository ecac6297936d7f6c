/*
 * Declares the repository for Task: besides the BaseRepository operations, it adds one create
 * method that takes a folder, text fields, hour counts, three dates, a priority and a weekends
 * flag.
 */
package com.galroto.ctf.task.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.task.model.Task;

import java.util.Date;

public interface TaskRepository extends BaseRepository<Task> {

	/**
	 * The folder and title are not set by this method.
	 */
	Task create(IFolder folder, String title, String description, String status,
			int estimatedHours, int requiredHours, Date estimationStart, Date startDate,
			Date endDate, int priority, String accomplished, String planned,
			String issues, boolean includeWeekends);

}
