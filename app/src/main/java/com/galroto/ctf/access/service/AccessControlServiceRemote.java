package com.galroto.ctf.access.service;

/**
 * Remote business interface of the AccessControlServiceImpl session bean; it offers the same methods as the
 * local view {@link AccessControlService}.
 */
public interface AccessControlServiceRemote extends AccessControlService {
}
