/*
 * Ends the current login. It logs off the session only if it is logged in, then resets the auth
 * cookie parameters to the anonymous session key's guid with the current session id. Finally it
 * expires the showPathDivFlag cookie and returns no body.
 */
package com.galroto.ctf.saturn.client.apps.main;

import com.galroto.ctf.saturn.client.apps.common.JSONServlet;
import com.galroto.ctf.saturn.client.apps.common.Session;
import com.jalvinex.sf.client.util.SessionManager;
import com.jalvinex.sf.common.AuthCookie;
import com.jalvinex.sf.common.user.UserConstants;

import javax.servlet.annotation.WebServlet;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

@WebServlet("/ctf-api/main/logout")
public class Logout extends JSONServlet<Void, Void> {
    private static final long serialVersionUID = 5484712478954085054L;

    @Override
    protected Void execute(
            HttpServletRequest req, HttpServletResponse resp, Void input, Session session) {
        // Logoff the user
        if (SessionManager.isLoggedIn(req.getSession())) {
            // The isLoggedIn check limits logoff to sessions that are actually logged in.
            SessionManager.logoff(req.getSession());
        }
        // unset auth cookies
        String guid = UserConstants.ANONYMOUS_USERSESSION_KEY.getGuid();
        // The session id is kept, so only the guid half of the auth parameters changes, to the
        // anonymous one.
        String id = SessionManager.getSession(req).getId();
        AuthCookie.setAuthParams(guid, id, resp);
        clearCookie(resp, "showPathDivFlag");
        return null;
    }
    private void clearCookie(HttpServletResponse response, String cookieName) {
        Cookie cookie = new Cookie(cookieName, "");
        // A max age of zero tells the browser to delete the cookie at once; the path has to match
        // the one the cookie was set with, here the site root.
        cookie.setMaxAge(0);
        cookie.setPath("/");
        response.addCookie(cookie);
    }
}
