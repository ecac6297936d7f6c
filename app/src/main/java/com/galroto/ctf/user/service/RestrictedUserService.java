/*
 * Declares user lookups by name or by id that return User, and two lookups that take no arguments
 * and return UserDO. Each method ends with a varargs session key, so callers may omit it.
 */
package com.galroto.ctf.user.service;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedUserServiceImpl session bean.
 */
public interface RestrictedUserService {

    User getUserPOJOUsingCache(String username, UserSessionKey... sessionKey) throws InvalidUsernameException;

    /**
     * Declares NoSuchObjectException, where the name lookup declares InvalidUsernameException.
     */
    User getUserPOJOFromIdUsingCache(String userId, UserSessionKey... sessionKey) throws NoSuchObjectException;

    UserDO getNobodyUserData(UserSessionKey... sessionKey);

    UserDO getSystemUserData(UserSessionKey... sessionKey);
}
