package com.galroto.ctf.task.service;

/**
 * Remote business interface of the TaskServiceImpl session bean; it offers the same methods as the
 * local view {@link TaskService}.
 */
public interface TaskServiceRemote extends TaskService {
}
