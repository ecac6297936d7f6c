package com.galroto.ctf.user.service;

/**
 * Remote business interface of the UserServiceImpl session bean; it offers the same methods as the
 * local view {@link UserService}.
 */
public interface UserServiceRemote extends UserService {
}
