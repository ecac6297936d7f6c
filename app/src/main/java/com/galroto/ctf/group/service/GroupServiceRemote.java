package com.galroto.ctf.group.service;

/**
 * Remote business interface of the GroupServiceImpl session bean; it offers the same methods as the
 * local view {@link GroupService}.
 */
public interface GroupServiceRemote extends GroupService {
}
