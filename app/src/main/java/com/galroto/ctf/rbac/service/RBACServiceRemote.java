package com.galroto.ctf.rbac.service;

/**
 * Remote business interface of the RBACServiceImpl session bean; it offers the same methods as the
 * local view {@link RBACService}.
 */
public interface RBACServiceRemote extends RBACService {
}
