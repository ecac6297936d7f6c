/*
 * Extends the base repository with a create method that builds a TaskAppFolder from a FolderKey.
 */
package com.galroto.ctf.task.repository;

import com.galroto.ctf.common.repository.BaseRepository;
import com.galroto.ctf.task.model.TaskAppFolder;
import com.jalvinex.sf.server.types.FolderKey;

public interface TaskAppFolderRepository extends BaseRepository<TaskAppFolder> {
	
	public TaskAppFolder create(FolderKey folderKey);

}
