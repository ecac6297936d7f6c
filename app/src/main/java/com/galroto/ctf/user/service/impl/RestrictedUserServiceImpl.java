/*
 * Offers a narrower user lookup service in which each method forwards to the injected UserService.
 * It finds users by name or id and fetches the nobody and system user records. Bean-managed
 * concurrency means the container puts no locks around calls, so thread behaviour depends on
 * UserService.
 */
package com.galroto.ctf.user.service.impl;

import com.galroto.ctf.common.exceptions.InvalidUsernameException;
import com.galroto.ctf.common.exceptions.NoSuchObjectException;
import com.galroto.ctf.common.server.user.domain.User;
import com.galroto.ctf.user.service.RestrictedUserService;
import com.galroto.ctf.user.service.UserService;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedUserService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedUserServiceImpl implements RestrictedUserService {

    /**
     * Injected by the EJB container, and used by all four methods.
     */
    @EJB
    UserService userService;

    @Override
    public User getUserPOJOUsingCache(String username, UserSessionKey... sessionKey)
            throws InvalidUsernameException {
        // An InvalidUsernameException from the delegate passes through unchanged.
        return userService.getUserPOJOUsingCache(username, sessionKey);
    }

    @Override
    public User getUserPOJOFromIdUsingCache(String userId, UserSessionKey... sessionKey)
            throws NoSuchObjectException {
        // A NoSuchObjectException from the delegate passes through unchanged.
        return userService.getUserPOJOFromIdUsingCache(userId, sessionKey);
    }

    @Override
    public UserDO getNobodyUserData(UserSessionKey... sessionKey) {
        return userService.getNobodyUserData(sessionKey);
    }

    @Override
    public UserDO getSystemUserData(UserSessionKey... sessionKey) {
        // Calls the variant with no arguments, so the session keys given here are not passed on.
        return userService.getSystemUserData();
    }

}
