package com.galroto.ctf.core.service;

/**
 * Remote business interface of the CoreServiceImpl session bean; it offers the same methods as the
 * local view {@link CoreService}.
 */
public interface CoreServiceRemote extends CoreService {
}
