/*
 * Declares three current-user lookups, each with the same signature as an AuthenticationService
 * method: whether a session is active, and the current user as User or UserDO.
 */
package com.galroto.ctf.authentication.service;

import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

/**
 * Local business interface of the RestrictedAuthServiceImpl session bean.
 */
public interface RestrictedAuthService {

    boolean isActiveSession();

    User getCurrentUserPOJO(UserSessionKey... sessionKey);

    UserDO getCurrentUserData(boolean populateLastLogin, UserSessionKey... sessionKey);
}
