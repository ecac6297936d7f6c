/*
 * Returns a one-time token for the caller's current session, obtained from the authentication
 * service.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.authentication.service.AuthenticationService;
import com.galroto.ctf.base.SfSystemException;
import com.galroto.ctf.saturn.client.apps.common.Command;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.enterprise.context.Dependent;
import javax.inject.Inject;

/**
 *  Get one time token
 */
@Dependent
public class GetOneTimeToken implements Command<Void, String> {

  @Inject
  private AuthenticationService authenticationService;

  @Override
  public Class<Void> getInputClass() {
    // No input is read, so no input class is given.
    return null;
  }

  @Override
  public String execute(UserSessionKey sessionKey, UserDO currentUserData,
      Void v, Session session) {
    try {
      return authenticationService
          .getOneTimeToken(new UserSessionKey[] { sessionKey });
    } catch (InvalidSessionKeyException e) {
      // An invalid session key is rethrown wrapped in the unchecked system exception, so execute
      // declares no checked exceptions.
      throw new SfSystemException(e);
    }
  }
}
