/*
 * Creates a task application folder whose id is a newly generated GUID and whose status rollup is
 * NotStarted, then hands it to the base repository's create and returns that same instance.
 */
package com.galroto.ctf.task.repository.impl;

import com.galroto.ctf.common.repository.BaseRepositoryImpl;
import com.galroto.ctf.task.model.TaskAppFolder;
import com.galroto.ctf.task.repository.TaskAppFolderRepository;
import com.jalvinex.sf.server.common.util.TfKeyGenerator;
import com.jalvinex.sf.server.types.FolderKey;
import com.jalvinex.sf.server.types.TaskAppFolderKey;

import javax.enterprise.context.Dependent;

@Dependent
public class TaskAppfolderRepositoryImpl extends BaseRepositoryImpl<TaskAppFolder>
  implements TaskAppFolderRepository{

  public TaskAppfolderRepositoryImpl() {
    super(TaskAppFolder.class);
  }

  @Override
  public TaskAppFolder create(FolderKey rootFolderId) {
    TaskAppFolder appFolder = new TaskAppFolder();
    // The generated key is used only for its GUID.
    TaskAppFolderKey appFolderKey = TfKeyGenerator
        .generateOldWay(TaskAppFolderKey.class);

    appFolder.setId(appFolderKey.getGuid());
    appFolder.setStatusRollup("NotStarted");
    super.create(appFolder);
    return appFolder;
  }
}
