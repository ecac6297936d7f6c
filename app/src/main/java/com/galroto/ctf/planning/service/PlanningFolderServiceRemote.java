package com.galroto.ctf.planning.service;

/**
 * Remote business interface of the PlanningFolderServiceImpl session bean; it offers the same methods as the
 * local view {@link PlanningFolderService}.
 */
public interface PlanningFolderServiceRemote extends PlanningFolderService {
}
