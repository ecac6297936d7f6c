// Small working replacement for the outside library JSPWiki (com.ecyrd.jspwiki), written from the project's callers.
package com.ecyrd.jspwiki;

import java.io.Serializable;
import java.security.Principal;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The wiki's view of a user's HTTP session: who the user is. A new session belongs to an anonymous
 * user named by the client's address, until AuthenticationManager.login names the real user.
 */
public class WikiSession implements Serializable {

    private static final long serialVersionUID = 1L;

    private static final String SESSION_ATTRIBUTE = WikiSession.class.getName();

    private Principal mUserPrincipal;

    private WikiSession(Principal user) {
        mUserPrincipal = user;
    }

    /**
     * @return the wiki session kept in the request's HTTP session (created on first use), or null
     *         when there is no request
     */
    public static WikiSession getWikiSession(WikiEngine engine, HttpServletRequest request) {
        if (request == null) {
            return null;
        }
        HttpSession session = request.getSession();
        synchronized (session) {
            WikiSession wikiSession = (WikiSession) session.getAttribute(SESSION_ATTRIBUTE);
            if (wikiSession == null) {
                wikiSession = new WikiSession(new WikiPrincipal(request.getRemoteAddr()));
                session.setAttribute(SESSION_ATTRIBUTE, wikiSession);
            }
            return wikiSession;
        }
    }

    public Principal getUserPrincipal() {
        return mUserPrincipal;
    }

    /**
     * Names the user of this session under the given login name.
     */
    public void setUserPrincipal(String name) {
        mUserPrincipal = new WikiPrincipal(name);
    }

    /**
     * A user name.
     */
    private static final class WikiPrincipal implements Principal, Serializable {

        private static final long serialVersionUID = 1L;

        private final String mName;

        WikiPrincipal(String name) {
            mName = name;
        }

        public String getName() {
            return mName;
        }

        @Override
        public String toString() {
            return mName;
        }
    }
}
