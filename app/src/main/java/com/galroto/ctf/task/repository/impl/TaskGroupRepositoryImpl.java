/*
 * Creates task groups with a generated GUID id, the given status and overdue flag and a NotStarted
 * rollup, saving them through the base repository's create. It also lists the task groups under a
 * project path and parent folder path with a named query. Debug messages around creation are built
 * only when debug logging is on.
 */
package com.galroto.ctf.task.repository.impl;

import com.galroto.ctf.base.logging.Logger;
import com.galroto.ctf.common.exceptions.ObjectAlreadyExistsException;
import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.task.model.TaskGroup;
import com.galroto.ctf.task.repository.TaskGroupRepository;
import com.jalvinex.sf.common.InvalidNameException;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FolderPath;
import com.jalvinex.sf.server.types.TaskGroupKey;

import java.util.Collection;

import javax.enterprise.context.Dependent;

@Dependent
public class TaskGroupRepositoryImpl extends BaseRepositoryImpl<TaskGroup>
    implements TaskGroupRepository {

  private static final Logger smLogger = Logger.getLogger(TaskGroupRepositoryImpl.class);
  
  public TaskGroupRepositoryImpl() {
    super(TaskGroup.class);
  }

  @Override
  public TaskGroup create(FolderPath parentFolderPath, String name,
      String status, boolean overdueTasks, String title, String description) throws InvalidNameException,
      ObjectAlreadyExistsException {
    // The guard keeps the string concatenation from running when debug logging is off.
    if(smLogger.isDebugEnabled()){
      smLogger.debug("ejbCreate(New Task Group: " + title + "...)");
    }
    TaskGroup taskGroup = new TaskGroup();
    TaskGroupKey taskGroupId = TfKeyGenerator
        .generateOldWay(TaskGroupKey.class);
    taskGroup.setId(taskGroupId.getGuid());
    taskGroup.setStatus(status);
    taskGroup.setOverdueTasks(overdueTasks);
    // Every new group starts with a NotStarted rollup whatever status was passed in.
    taskGroup.setStatusRollup("NotStarted");
    super.create(taskGroup);
    if(smLogger.isDebugEnabled()){
      smLogger.debug("ejbPostCreate(TaskGroup: " + title + "...)");
    }
    return taskGroup;
  }

  @Override
  public Collection findChildTaskGroups(String projectPath,
      String parentFolderPath) {
    // Both paths are bound as named parameters of TaskGroup.findChildTaskGroups; when nothing
    // matches, the result is an empty list, not null.
    return getEntityManager().createNamedQuery("TaskGroup.findChildTaskGroups", TaskGroup.class).setParameter("projectpath", projectPath)
        .setParameter("parentpath", parentFolderPath).getResultList();
  }

}
