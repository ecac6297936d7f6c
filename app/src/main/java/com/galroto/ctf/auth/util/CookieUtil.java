/*
 * Writes the cookies that tie a browser to the current login. setCookies reads the HTTP session id
 * and the user session key's GUID from the request and hands both to AuthCookie for the auth
 * cookie. It then adds a second cookie holding a one-time token that the authentication service
 * issues for the same user session.
 */
package com.galroto.ctf.auth.util;

import com.jalvinex.sf.client.struts.SfActionServlet;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.TeamForgeCookie;
import com.jalvinex.sf.server.services.ServiceUtil;
import com.jalvinex.sf.server.services.authentication.InvalidSessionKeyException;
import com.jalvinex.sf.server.services.authentication.InvalidUserSessionException;
import com.jalvinex.sf.server.types.UserSessionKey;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CookieUtil {
  public static final String ONE_TIME_TOKEN_KEY = "SoapOneTimeToken";

  public static void setCookies(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
      String sessionID = SessionManager.getSession(httpServletRequest).getId();
      String userSessionKey = SessionManager.getUserSessionKey(httpServletRequest).getGuid();
      AuthCookie.setAuthParams(userSessionKey, sessionID, httpServletResponse);
      setupOneTimeTokens(httpServletRequest, httpServletResponse);
  }

  private static void setupOneTimeTokens(HttpServletRequest request, HttpServletResponse response) {
      // sets up AuthCookie SOAP one time tokens
      Cookie soapToken = null;
      try {
          // The token is requested for the user session key of the servlet's current request,
          // which the service turns into a value stored under ONE_TIME_TOKEN_KEY.
          soapToken = new TeamForgeCookie(ONE_TIME_TOKEN_KEY,
                  ServiceUtil.getAuthenticationService().getOneTimeToken(new UserSessionKey[]{
                  SessionManager.getUserSessionKey(SfActionServlet.getRequest().getSession())}));
      } catch (InvalidSessionKeyException e) {
          // A session key the service rejects is rethrown as InvalidUserSessionException, which
          // must be unchecked because this method declares no exceptions.
          throw new InvalidUserSessionException();
      }
      // Max age -1 makes this a browser-session cookie, dropped when the browser closes; path /
      // sends it for every path on the host, and HttpOnly keeps page scripts from reading it.
      soapToken.setMaxAge(-1);
      soapToken.setPath("/");
      soapToken.setHttpOnly(true);
      response.addCookie(soapToken);
  }
}
