package com.galroto.ctf.linkedapplication.service;

/**
 * Remote business interface of the LinkedApplicationServiceImpl session bean; it offers the same methods as the
 * local view {@link LinkedApplicationService}.
 */
public interface LinkedApplicationServiceRemote extends LinkedApplicationService {
}
