package com.galroto.ctf.scm.service;

/**
 * Remote business interface of the ScmServiceImpl session bean; it offers the same methods as the
 * local view {@link ScmService}.
 */
public interface ScmServiceRemote extends ScmService {
}
