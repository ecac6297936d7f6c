package com.galroto.ctf.common.services.user;

/**
 * Remote business view of the UserServiceImpl bean; it offers the same methods as {@link UserService}.
 */
public interface UserServiceRemote extends UserService {
}
