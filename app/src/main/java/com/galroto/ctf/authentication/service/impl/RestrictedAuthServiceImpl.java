/*
 * Exposes a narrow set of session and current-user lookups. Each call is forwarded unchanged to
 * the injected AuthenticationService. Bean-managed concurrency means the container does not lock
 * calls to this singleton.
 */
package com.galroto.ctf.authentication.service.impl;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.authentication.service.RestrictedAuthService;
import com.galroto.ctf.common.server.user.domain.User;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.ejb.ConcurrencyManagement;
import javax.ejb.ConcurrencyManagementType;
import javax.ejb.EJB;
import javax.ejb.Local;
import javax.ejb.Singleton;

@Singleton
@Local(RestrictedAuthService.class)
@ConcurrencyManagement(ConcurrencyManagementType.BEAN)
public class RestrictedAuthServiceImpl implements RestrictedAuthService {

    @EJB
    AuthenticationService authService;

    @Override
    public boolean isActiveSession() {
        return authService.isActiveSession();
    }

    @Override
    public User getCurrentUserPOJO(UserSessionKey... sessionKey) {
        return authService.getCurrentUserPOJO(sessionKey);
    }

    @Override
    public UserDO getCurrentUserData(boolean populateLastLogin, UserSessionKey... sessionKey) {
        // The varargs array and populateLastLogin are both passed through as received.
        return authService.getCurrentUserData(populateLastLogin, sessionKey);
    }
}
