/*
 * Creates a task from scheduling, effort, priority and progress-text values and gives it an id
 * from a newly generated GUID. It saves the task through the base repository's create before
 * returning the same instance.
 */
package com.galroto.ctf.task.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.core.IFolder;
import com.galroto.ctf.task.model.Task;
import com.galroto.ctf.task.repository.TaskRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.TaskKey;

import java.util.Date;

import javax.enterprise.context.Dependent;

@Dependent
public class TaskRepositoryImpl extends BaseRepositoryImpl<Task> implements
    TaskRepository {

  public TaskRepositoryImpl() {
    super(Task.class);
  }

  @Override
  public Task create(IFolder folder, String title, String description, String status,
      int estimatedHours, int requiredHours, Date estimationStart, Date startDate,
      Date endDate, int priority, String accomplished, String planned, String issues,
      boolean includeWeekends) {
    
    // Each value is copied straight onto the entity with no validation or defaulting, so null
    // dates and text pass through as null.
    Task task = new Task();
    TaskKey taskId = TfKeyGenerator.generateOldWay(TaskKey.class);
    task.setId(taskId.getGuid());
    task.setStatus(status);
    task.setDescription(description);
    task.setRequiredHours(requiredHours);
    task.setEstimatedHours(estimatedHours);
    task.setEstimationStart(estimationStart);
    task.setStartDate(startDate);
    task.setEndDate(endDate);
    task.setPriority(priority);
    task.setAccomplished(accomplished);
    task.setPlanned(planned);
    task.setIssues(issues);
    task.setIncludeWeekends(includeWeekends);
    // The returned task is the one passed to create, so its id is already set for callers.
    super.create(task);
    return task;
  }

}
