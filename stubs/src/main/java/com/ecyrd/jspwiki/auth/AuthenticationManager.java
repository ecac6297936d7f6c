// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki.auth;

import com.ecyrd.jspwiki.WikiSession;

import javax.servlet.http.HttpServletRequest;

/**
 * Logs users in to their wiki session. The application authenticates its users itself before any
 * wiki request; this only records the user name on the wiki session, so the wiki knows who edits.
 */
public class AuthenticationManager {

    /**
     * Makes the named user the user of the wiki session.
     *
     * @return true when the user was recorded
     * @throws WikiSecurityException when there is no session or no user name
     */
    public boolean login(WikiSession session, HttpServletRequest request, String username, String password)
            throws WikiSecurityException {
        if (session == null) {
            throw new WikiSecurityException("No wiki session to log in to");
        }
        if (username == null || username.length() == 0) {
            throw new WikiSecurityException("No user name given");
        }
        session.setUserPrincipal(username);
        return true;
    }
}
