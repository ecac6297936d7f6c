package com.jalvinex.sf.client.util;

import com.jalvinex.sf.server.services.user.UserDO;
import com.jalvinex.sf.server.types.UserSessionKey;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.servlet.http.HttpSession;

/**
 * A class that contains all known HttpSessions that belong to a particular
 * user. Passivated sessions contain the session id so that when the user's
 * session is activated, we can retrieve all the session data.
 */
public class UserSessions {

    /**
     * Secureforge user this session belongs to.
     */
    private UserDO mUserData;

    /**
     * Sessions that are currently in active memory.
     */
    private final Map<UserSessionKey, HttpSession> mSessions = new ConcurrentHashMap<>();

    /**
     * Sessions that are passivated. The session IDs are stored, which
     * can be used to reactivate the sessions.
     */
    private final List mPassivatedSessions = Collections.synchronizedList(new ArrayList<>());

    /**
     * Per active session, whether its caches were cleared since it was last added or touched.
     * FALSE means a clear pass should handle it, and TRUE means passes skip it until it is touched
     * again.
     */
    private final Map<UserSessionKey, Boolean> mSessionCacheStateMap = new ConcurrentHashMap<>();

    /**
     * Milliseconds, compared with now minus the session's last access time: 600000 ms is ten
     * minutes.
     */
    public final static int IDLE_SESSION_TIME = 600000; // Ten Minutes

    public UserSessions(UserDO userData) {
        this.mUserData = userData;
    }

    /**
     * Add this httpSession to this user.
     *
     * @param sessionId Session ID.
     * @param session   HttpSession object.
     */
    public void addSession(UserSessionKey sessionId, HttpSession session) {
        mSessions.put(sessionId, session);
        // Starts as not cleared, so the next clearSessionCache pass includes this session.
        mSessionCacheStateMap.put(sessionId, Boolean.FALSE);
    }

    /**
     * Remove this session from this user.
     *
     * @param sessionId Session ID.
     */
    public void removeSession(UserSessionKey sessionId) {
        mSessions.remove(sessionId);
        mSessionCacheStateMap.remove(sessionId);
    }

    public void touchSession(UserSessionKey sessionId, HttpSession session) {
        mSessions.put(sessionId, session);
        // Re-arms the cleared flag so a session that is in use again gets its caches cleared on a
        // later pass.
        mSessionCacheStateMap.put(sessionId, Boolean.FALSE);
    }

    /**
     * Activate the passivated session.
     *
     * @param sessionId Session ID.
     * @param session   HttpSession object.
     */
    public void activateSession(UserSessionKey sessionId, HttpSession session) {
        mPassivatedSessions.remove(sessionId);
        addSession(sessionId, session);
    }

    /**
     * Passivate this session: it is removed from the active sessions and
     * its ID is remembered as passivated.
     *
     * @param sessionId Session ID.
     */
    public void passivateSession(UserSessionKey sessionId) {
        // This also drops the cleared flag. Reactivation goes through addSession, which sets it
        // back to FALSE.
        removeSession(sessionId);
        mPassivatedSessions.add(sessionId);
    }

    public UserDO getUserData() {
        return mUserData;
    }

    /**
     * Return the number of sessions that belong to this user.
     *
     * @return number of sessions
     */
    public int getSessionCount() {
        // Counts every in-memory session, idle or not. Passivated IDs are not included.
        return mSessions.size();
    }

    /**
     * This method,  will return the number of sessions that have been active within last 10 mins.
     *
     * @return number of active sessions
     */
    public int getActiveSessionCount() {
        int activeSessions = 0;

        Set entrySet = mSessions.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            HttpSession session = (HttpSession) entry.getValue();
            if (!isSessionIdle(session)) {
                activeSessions++;
            }
        }

        return activeSessions;
    }

    /**
     * Clear the caches belonging to sessions of this user object.
     *
     * @param inactiveOnly Clears caches only for idle sessions when true.
     */
    public void clearSessionCache(boolean inactiveOnly) {
        Set entrySet = mSessions.entrySet();
        Iterator iterator = entrySet.iterator();
        while (iterator.hasNext()) {
            Map.Entry entry = (Map.Entry) iterator.next();

            UserSessionKey sessionId = (UserSessionKey) entry.getKey();
            Boolean cacheCleared = mSessionCacheStateMap.get(sessionId);
            // A missing flag counts as not yet cleared.
            if (cacheCleared == null || cacheCleared.equals(Boolean.FALSE)) {
                HttpSession session = (HttpSession) entry.getValue();
                // Active sessions skipped here keep their FALSE flag, so a later pass can still
                // clear them once they go idle.
                if (inactiveOnly && !isSessionIdle(session)) {
                    continue;
                }
                CacheManager.clearSessionCaches(mSessions.get(sessionId));
                mSessionCacheStateMap.put(sessionId, Boolean.TRUE);
            }
        }
    }

    /**
     * This method added to check , if a session is active (between ten mins)
     *
     * @param session HttpSession
     * @return true, if that is an inactive session
     */
    private boolean isSessionIdle(HttpSession session) {
        try {
            // The comparison is strict: a session last used exactly 600000 ms ago is still active.
            // One used 540000 ms ago (nine minutes) is active too.
            return (System.currentTimeMillis() - session.getLastAccessedTime() > IDLE_SESSION_TIME);
        } catch (IllegalStateException ise) {
            return true;
        }
    }

    public Collection getSessionKeys() {
        // A live view of the keys, not a copy. Later adds and removes show through it.
        return mSessions.keySet();
    }

    public HttpSession getSessionObject(UserSessionKey sessionKey) {
        return (mSessions.get(sessionKey));
    }

    /**
     * Clear all caches across all sessions.
     *
     * @param inactiveOnly Clears caches only for idle sessions when true.
     */
    public static void clearAllSessionCaches(boolean inactiveOnly) {
        Map openSessions = SessionManager.getOpenSessions();

        Set openSessionSet = openSessions.entrySet();
        Iterator iterator = openSessionSet.iterator();
        while (iterator.hasNext()) {
            Map.Entry openSessionEntry = (Map.Entry) iterator.next();

            UserSessions userSessions = (UserSessions) openSessionEntry.getValue();
            userSessions.clearSessionCache(inactiveOnly);
        }
    }

    /**
     * Returns those of the given client session IDs that are not used by any
     * open session. The IDs in use are collected by looping through all open
     * sessions. The result will only be useful right after this method is
     * called; by the time it is operated on, you may find some new sessions
     * have been added.
     *
     * @param allClientSessionId client session IDs to check
     * @return Set of client session IDs that are not in use.
     */
    public static Set<String> getUnusedClientSessionIds(List<String> allClientSessionId) {
        Map<String, UserSessions> openSessions = SessionManager.getOpenSessions();
        // Union of the HttpSession IDs of every user in the open-session map.
        Set<String> allUserClintSessionIds = openSessions.entrySet().stream()
                .map(entry -> entry.getValue().getClientSessionIds())
                .collect(HashSet::new, Set::addAll, Set::addAll);
        // Result is a set, so duplicate input IDs appear once. Empty input gives an empty set.
        return allClientSessionId.stream().filter(clientId -> !allUserClintSessionIds.contains(clientId))
                .collect(HashSet::new, Set::add, Set::addAll);
    }

    public Set<String> getClientSessionIds() {
        return mSessions.entrySet().stream()
                .map(entry -> entry.getValue().getId())
                .collect(HashSet::new, Set::add, Set::addAll);
    }
}
